package com.brinorix.mi.models;

/**
 * How times are shown to a user.
 */
public interface TimeModel {

	/**
	 * Clock used for a time.
	 */
	public enum TimeDisplayFormat {
		HourMinutesSeconds12Hour,
		HourMinutesSeconds24Hour
	}
}
