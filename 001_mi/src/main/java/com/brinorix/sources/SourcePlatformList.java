package com.brinorix.sources;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.brinorix.util.BinaryClassLoaderCache;

/**
 * The kinds of data source that can be created with the simple source wizard: those of the
 * application and those of the plug-ins loaded.
 */
public class SourcePlatformList {

	private static final Logger logger = Logger.getLogger(SourcePlatformList.class);

	private static final Class<?>[] PLATFORMS = { JDBCSourcePlatformImplementation.class, JNDISourcePlatformImplementation.class,
			OLAPSourcePlatformImplementation.class, SSRSSourcePlatformImplementation.class, WebSourcePlatformImplementation.class };

	private static SourcePlatformList instance = null;

	private SourcePlatformList() {
	}

	public static synchronized SourcePlatformList getInstance() {
		if (instance == null) instance = new SourcePlatformList();
		return instance;
	}

	/**
	 * One new instance of each kind of data source.
	 */
	public List<SourcePlatform> getSourcePlatforms() {
		List<SourcePlatform> list = new ArrayList<SourcePlatform>();
		for (Class<?> c : PLATFORMS) {
			try {
				list.add((SourcePlatform) c.newInstance());
			} catch (Exception e) {
				logger.error("Cannot create source platform " + c.getName() + ": " + e);
			}
		}
		for (Class<?> c : BinaryClassLoaderCache.getInstance().getAvailableClasses(SourcePlatform.class)) {
			try {
				list.add((SourcePlatform) c.newInstance());
			} catch (Exception e) {
				logger.error("Cannot create source platform " + c.getName() + ": " + e);
			}
		}
		return list;
	}

	/**
	 * A new instance of a kind of data source, by its class name.
	 */
	public SourcePlatform getSourcePlatform(String className) throws Exception {
		Class<?> c = BinaryClassLoaderCache.getInstance().getClass(null, className);
		if (c == null) c = Class.forName(className);
		return (SourcePlatform) c.newInstance();
	}
}
