package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows dates (and the date of timestamps) in a date pattern: one of the patterns offered, or a
 * pattern of the user's own (DATEFORMAT CUSTOM with the pattern in CUSTOMFORMAT).
 */
public class DateFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Date";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 3 || nativeType == 5;
	}

	protected void setupParameters() {
		addParameter(dateFormatParameter());
		addParameter(customFormatParameter());
	}

	/**
	 * The DATEFORMAT parameter of a date or timestamp formatter.
	 */
	static UserInputParameters.Parameter dateFormatParameter() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("DATEFORMAT");
		p.setDisplayName("Date Format");
		p.setDescription("The pattern dates are shown in");
		p.setDataType(2);
		p.setDisplayType(6);
		p.addOption("dd/MM/yyyy");
		p.addOption("MM/dd/yyyy");
		p.addOption("yyyy-MM-dd");
		p.addOption("dd MMM yyyy");
		p.addOption("MMM dd, yyyy");
		p.addOption("CUSTOM", "Custom");
		p.setDefaultValue("dd/MM/yyyy");
		return p;
	}

	/**
	 * The CUSTOMFORMAT parameter of a date or timestamp formatter: the pattern used when
	 * DATEFORMAT is CUSTOM.
	 */
	static UserInputParameters.Parameter customFormatParameter() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("CUSTOMFORMAT");
		p.setDisplayName("Custom Format");
		p.setDescription("The date pattern of your own (e.g. dd.MM.yy)");
		p.setDataType(2);
		p.setDisplayType(2);
		return p;
	}

	/**
	 * CUSTOMFORMAT is asked for only when DATEFORMAT is CUSTOM.
	 */
	public boolean isParameterRequired(String key) {
		if ("CUSTOMFORMAT".equals(key)) {
			return "CUSTOM".equals(getParameterValue("DATEFORMAT"));
		}
		return true;
	}

	public boolean hasDependentParameters(String key) {
		return "DATEFORMAT".equals(key);
	}

	/**
	 * The date pattern chosen.
	 */
	protected String getDatePattern() {
		String pattern = (String) getParameterValue("DATEFORMAT");
		if ("CUSTOM".equals(pattern)) {
			pattern = (String) getParameterValue("CUSTOMFORMAT");
		}
		return pattern == null || pattern.trim().length() == 0 ? "dd/MM/yyyy" : pattern;
	}

	/**
	 * The pattern values are shown in.
	 */
	protected String getPattern() {
		return getDatePattern();
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String text = value instanceof Date ? new SimpleDateFormat(getPattern()).format((Date) value) : value.toString();
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
