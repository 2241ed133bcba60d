/*
 * Extends DateFormatter for timestamps only. It adds the shared TIMEFORMAT parameter and overrides
 * getPattern, which the inherited render calls, to join the date and time patterns with a space.
 */
package com.brinorix.mi.custom.format;

/**
 * Shows timestamps as a date pattern (see DateFormatter) followed by a time pattern.
 */
public class TimestampFormatter extends DateFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Timestamp";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 5;
	}

	protected void setupParameters() {
		addParameter(dateFormatParameter());
		addParameter(customFormatParameter());
		addParameter(TimeFormatter.timeFormatParameter());
	}

	protected String getPattern() {
		String time = (String) getParameterValue("TIMEFORMAT");
		// With both parameters unset, the pattern is dd/MM/yyyy HH:mm:ss.
		return getDatePattern() + " " + (time == null || time.trim().length() == 0 ? "HH:mm:ss" : time);
	}
}
