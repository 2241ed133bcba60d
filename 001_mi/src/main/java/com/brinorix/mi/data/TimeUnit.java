package com.brinorix.mi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The time units a date can be grouped by, from the smallest to the largest, each with the
 * resource key of its display name. The constant name is the unit code stored in formats.
 */
public enum TimeUnit {
	MILLISECOND("mi.text.millisecond"),
	SECOND("mi.text.second"),
	MINUTE("mi.text.minute"),
	HOUR("mi.text.hour"),
	DAY("mi.text.day"),
	WEEK("mi.text.period.singular.weeks"),
	MONTH("mi.text.month"),
	QUARTER("mi.text.quarter"),
	YEAR("mi.text.year");

	private final String key;

	private TimeUnit(String key) {
		this.key = key;
	}

	/** The resource key of the display name. */
	public String getKey() {
		return key;
	}

	/**
	 * The units from the one with the first code to the one with the second, both included, from
	 * smallest to largest. An unknown or missing first code starts at the smallest unit, an unknown
	 * or missing second code ends at the largest.
	 */
	public static List<TimeUnit> getTimeUnitsBetween(String minUnitCode, String maxUnitCode) {
		TimeUnit[] all = values();
		int minIndex = -1;
		int maxIndex = -1;
		for (int i = 0; i < all.length; i++) {
			if (all[i].name().equals(minUnitCode)) minIndex = i;
			if (all[i].name().equals(maxUnitCode)) maxIndex = i;
		}
		if (minIndex < 0) minIndex = 0;
		if (maxIndex < 0) maxIndex = all.length - 1;

		List<TimeUnit> units = new ArrayList<TimeUnit>();
		for (int i = minIndex; i <= maxIndex; i++) {
			units.add(all[i]);
		}
		return units;
	}
}
