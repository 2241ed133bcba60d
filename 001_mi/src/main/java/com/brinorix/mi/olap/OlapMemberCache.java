package com.brinorix.mi.olap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the member lists read from the cubes, per view and cube column, so that a member list is
 * read from the cube once.
 */
public class OlapMemberCache {
	private final static Logger log = Logger.getLogger(OlapMemberCache.class);

	private static OlapMemberCache instance = null;

	private Map<String, OlapMemberValueList> cache = new HashMap<String, OlapMemberValueList>();

	private OlapMemberCache() {
	}

	public static synchronized OlapMemberCache getInstance() {
		if (instance == null)
			instance = new OlapMemberCache();
		return instance;
	}

	private static String key(Integer viewId, String columnName) {
		return viewId + "|" + columnName;
	}

	/**
	 * The members cached for the view's column, or null when none are.
	 */
	public synchronized OlapMemberValueList getCachedValue(Integer viewId, String columnName) {
		return cache.get(key(viewId, columnName));
	}

	/**
	 * Caches the members of the view's column, replacing any held, and returns the cached list.
	 */
	public synchronized OlapMemberValueList cacheValues(Integer viewId, String columnName, List<OlapMemberValue> values) {
		OlapMemberValueList list = new OlapMemberValueList(values);
		cache.put(key(viewId, columnName), list);
		log.debug("Cached " + values.size() + " members for view " + viewId + " column " + columnName);
		return list;
	}
}
