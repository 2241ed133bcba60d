/*
 * Renders one chosen part of a date or timestamp value, picked by the FORMAT parameter. render
 * passes the part name to dateFormat, which builds a new formatter on each call: the quarter
 * formatter or a SimpleDateFormat pattern. The result is HTML-escaped for web output. Because
 * compareConditionalAgainstFormattedValue returns true, conditional formats test the text produced
 * here, such as a month name, rather than the date itself.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.charting.QuarterDateFormatter;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one part of a date: the year, the quarter (Q1 2014), the month name or number, the week
 * of the year, the day of the month or of the week, or the day name. Conditional formats compare
 * with the part shown.
 */
public class DatePartFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Date Part";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 3 || nativeType == 5;
	}

	public boolean compareConditionalAgainstFormattedValue() {
		return true;
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("FORMAT");
		p.setDisplayName("Date Part");
		p.setDescription("The part of the date shown");
		p.setDataType(2);
		p.setDisplayType(6);
		p.addOption("YEAR", "Year");
		p.addOption("QUARTER", "Quarter");
		p.addOption("MONTHNAME", "Month Name");
		p.addOption("MONTH", "Month");
		p.addOption("WEEKOFYEAR", "Week of Year");
		p.addOption("DAYOFMONTH", "Day of Month");
		p.addOption("DAYOFWEEK", "Day of Week");
		p.addOption("DAYNAME", "Day Name");
		p.setDefaultValue("YEAR");
		addParameter(p);
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String text;
		if (value instanceof Date) {
			text = dateFormat((String) getParameterValue("FORMAT")).format((Date) value);
		} else {
			// A value that is not a Date is shown as its own text, unformatted.
			text = value.toString();
		}
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}

	/**
	 * Maps a FORMAT option to a formatter; a null or unknown part falls back to the year, so a
	 * value with no FORMAT set shows e.g. 2014.
	 */
	private static DateFormat dateFormat(String part) {
		if ("QUARTER".equals(part)) return new QuarterDateFormatter();
		if ("MONTHNAME".equals(part)) return new SimpleDateFormat("MMMM");
		if ("MONTH".equals(part)) return new SimpleDateFormat("M");
		// Pattern w numbers weeks by the default locale's calendar rules, so the week count near
		// New Year can differ between locales.
		if ("WEEKOFYEAR".equals(part)) return new SimpleDateFormat("w");
		if ("DAYOFMONTH".equals(part)) return new SimpleDateFormat("d");
		// Pattern u gives the ISO day number, 1 for Monday through 7 for Sunday.
		if ("DAYOFWEEK".equals(part)) return new SimpleDateFormat("u");
		if ("DAYNAME".equals(part)) return new SimpleDateFormat("EEEE");
		return new SimpleDateFormat("yyyy");
	}
}
