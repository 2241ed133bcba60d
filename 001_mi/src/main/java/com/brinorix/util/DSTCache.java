package com.brinorix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Maps the time zone codes the application stores (e.g. AUSTRALIA/SYDNEY) to the time zone ids of
 * Java (Australia/Sydney), which carry the daylight saving rules.
 */
public class DSTCache {

	private static Map<String, String> ids = null;

	private DSTCache() {
	}

	private static synchronized Map<String, String> ids() {
		if (ids == null) {
			Map<String, String> m = new HashMap<String, String>();
			for (String id : TimeZone.getAvailableIDs()) {
				m.put(id.toUpperCase(), id);
			}
			ids = m;
		}
		return ids;
	}

	/**
	 * The Java time zone id of a time zone code; GMT for null or an unknown code.
	 */
	public static String getJavaTimeZoneID(String timezoneCode) {
		if (timezoneCode == null || timezoneCode.trim().length() == 0) return "GMT";
		String id = ids().get(timezoneCode.trim().toUpperCase());
		return id != null ? id : "GMT";
	}
}
