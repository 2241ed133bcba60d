/*
 * Formats a numeric value for display. setupParameters registers the decimal places, rounding
 * mode, thousand grouping, prefix and suffix. render parses the value into a BigDecimal and rounds
 * it to the chosen scale with the mapped RoundingMode. It then formats the number with a
 * DecimalFormat fixed to that many fraction digits, wraps it in the prefix and suffix, and
 * HTML-escapes the result for web output.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Formats numbers: a number of decimal places (rounded as chosen), thousand separators, and a
 * prefix and suffix (e.g. a currency symbol or a percent sign). The minus sign of a negative
 * number follows the prefix, e.g. $-5.
 */
public class NumericFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Number";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 1;
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("DECIMALPLACES");
		p.setDisplayName("Decimal Places");
		p.setDescription("The number of decimal places shown");
		p.setDataType(1);
		p.setDisplayType(2);
		p.setDefaultValue(Integer.valueOf(2));
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("ROUNDINGMODE");
		p.setDisplayName("Rounding");
		p.setDescription("How a number is rounded to the decimal places");
		p.setDataType(2);
		p.setDisplayType(6);
		p.addOption("ROUNDHALFUP", "Half Up");
		p.addOption("ROUNDHALFDOWN", "Half Down");
		p.addOption("ROUNDHALFEVEN", "Half Even");
		p.addOption("ROUNDUP", "Up");
		p.addOption("ROUNDDOWN", "Down");
		p.addOption("ROUNDCEILING", "Ceiling");
		p.addOption("ROUNDFLOOR", "Floor");
		p.setDefaultValue("ROUNDHALFUP");
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("THOUSANDSEPARATOR");
		p.setDisplayName("Thousand Separator");
		p.setDescription("Whether thousands are separated");
		p.setDataType(6);
		p.setDisplayType(7);
		p.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
		p.addOption(Boolean.FALSE, UtilString.getResourceString("mi.text.no"));
		p.setDefaultValue(Boolean.TRUE);
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("PREFIX");
		p.setDisplayName("Prefix");
		p.setDescription("Text shown before the number");
		p.setDataType(2);
		p.setDisplayType(2);
		p.setDefaultValue("");
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("SUFFIX");
		p.setDisplayName("Suffix");
		p.setDescription("Text shown after the number");
		p.setDataType(2);
		p.setDisplayType(2);
		p.setDefaultValue("");
		addParameter(p);
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		// Other values are parsed from their trimmed text, so exponent forms like 1.0E10 parse,
		// while non-numeric text throws NumberFormatException out of render.
		BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());

		Number places = (Number) getParameterValue("DECIMALPLACES");
		// A missing DECIMALPLACES setting falls back to 2.
		int scale = places == null ? 2 : places.intValue();
		// Rounding happens here, before formatting, so DecimalFormat's own HALF_EVEN default never
		// comes into play: 2.345 with two places and the default half-up mode gives 2.35, not
		// 2.34.
		number = number.setScale(scale, roundingMode((String) getParameterValue("ROUNDINGMODE")));

		// A new DecimalFormat takes the default locale's symbols, so the grouping and decimal
		// marks follow the server locale.
		DecimalFormat format = new DecimalFormat();
		format.setMinimumFractionDigits(scale);
		format.setMaximumFractionDigits(scale);
		// Grouping stays on unless the parameter is exactly Boolean.FALSE, so an unset value keeps
		// separators.
		format.setGroupingUsed(!Boolean.FALSE.equals(getParameterValue("THOUSANDSEPARATOR")));

		String prefix = (String) getParameterValue("PREFIX");
		String suffix = (String) getParameterValue("SUFFIX");
		// The minus sign comes from DecimalFormat and so lands after the prefix: with prefix $, -5
		// and two places give $-5.00.
		StringBuffer text = new StringBuffer();
		if (prefix != null) text.append(prefix);
		text.append(format.format(number));
		if (suffix != null) text.append(suffix);
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text.toString()) : text.toString();
	}

	/**
	 * Maps a ROUNDINGMODE option to a RoundingMode; null or unknown text gives HALF_UP, the
	 * parameter's default.
	 */
	private static RoundingMode roundingMode(String mode) {
		if ("ROUNDHALFDOWN".equals(mode)) return RoundingMode.HALF_DOWN;
		if ("ROUNDHALFEVEN".equals(mode)) return RoundingMode.HALF_EVEN;
		if ("ROUNDUP".equals(mode)) return RoundingMode.UP;
		if ("ROUNDDOWN".equals(mode)) return RoundingMode.DOWN;
		if ("ROUNDCEILING".equals(mode)) return RoundingMode.CEILING;
		if ("ROUNDFLOOR".equals(mode)) return RoundingMode.FLOOR;
		return RoundingMode.HALF_UP;
	}
}
