/*
 * Renders time or timestamp values in the pattern chosen by TIMEFORMAT, defaulting to HH:mm:ss.
 * timeFormatParameter is static so that TimestampFormatter can register the same parameter next to
 * its date parameters.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows times (and the time of timestamps) in a time pattern.
 */
public class TimeFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Time";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 4 || nativeType == 5;
	}

	protected void setupParameters() {
		addParameter(timeFormatParameter());
	}

	/**
	 * The TIMEFORMAT parameter of a time or timestamp formatter.
	 */
	static UserInputParameters.Parameter timeFormatParameter() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("TIMEFORMAT");
		p.setDisplayName("Time Format");
		p.setDescription("The pattern times are shown in");
		p.setDataType(2);
		p.setDisplayType(6);
		p.addOption("HH:mm:ss");
		p.addOption("HH:mm");
		p.addOption("hh:mm:ss a");
		p.addOption("hh:mm a");
		p.setDefaultValue("HH:mm:ss");
		return p;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String pattern = (String) getParameterValue("TIMEFORMAT");
		// A null or blank pattern falls back to the default, giving e.g. 14:05:09.
		if (pattern == null || pattern.trim().length() == 0) pattern = "HH:mm:ss";
		// Values that are not Dates pass through as text. A new SimpleDateFormat is built on each
		// call, so no formatter instance is shared between renders.
		String text = value instanceof Date ? new SimpleDateFormat(pattern).format((Date) value) : value.toString();
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
