/*
 * Renders a percentage as two-decimal text such as 12.50% for plain output. For web output it
 * draws a 100-pixel bordered box holding an inner bar whose width is that percentage, capped at
 * 100. The MULTICOLOUR and NEGATIVE parameters, both off by default, choose the bar colour and
 * decide whether negative values draw a bar.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shows a percentage (0 to 100) as a bar of that length in web pages, and as the percentage in
 * text. MULTICOLOUR colours the bar by its length (red below 33, orange below 66, green from 66);
 * NEGATIVE shows negative percentages as red bars, which are otherwise shown as empty bars.
 */
public class PercentageBarFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Percentage Bar";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 1;
	}

	public boolean returnsHtml() {
		return true;
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("MULTICOLOUR");
		p.setDisplayName("Multicolour");
		p.setDescription("Whether the colour of the bar shows its length");
		p.setDataType(6);
		p.setDisplayType(7);
		p.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
		p.addOption(Boolean.FALSE, UtilString.getResourceString("mi.text.no"));
		p.setDefaultValue(Boolean.FALSE);
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("NEGATIVE");
		p.setDisplayName("Negative");
		p.setDescription("Whether negative percentages are shown");
		p.setDataType(6);
		p.setDisplayType(7);
		p.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
		p.addOption(Boolean.FALSE, UtilString.getResourceString("mi.text.no"));
		p.setDefaultValue(Boolean.FALSE);
		addParameter(p);
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		BigDecimal percentage = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
		// The signed text serves both as the plain output and as the box's tooltip; 12.345 becomes
		// 12.35%.
		String text = percentage.setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";
		if (renderType != RENDER_HTML) {
			return text;
		}

		double pct = percentage.doubleValue();
		boolean negative = pct < 0;
		// With NEGATIVE off, a negative value collapses to an empty bar, but the negative flag
		// stays set and drives the colour below.
		if (negative && !Boolean.TRUE.equals(getParameterValue("NEGATIVE"))) {
			pct = 0;
		}
		// Width uses the magnitude and is capped, so -40 with NEGATIVE on draws a 40% bar and 150
		// draws a full bar.
		double width = Math.min(100.0, Math.abs(pct));

		String colour = "#4f81bd";
		if (negative) {
			colour = "#c0504d";
		} else if (Boolean.TRUE.equals(getParameterValue("MULTICOLOUR"))) {
			// The thresholds test the capped width: 32.9 is red, 33 orange, 66 and above green.
			// Negative values take the red branch above and never reach this test.
			colour = width < 33 ? "#c0504d" : (width < 66 ? "#f79646" : "#9bbb59");
		}

		StringBuffer html = new StringBuffer();
		html.append("<div title=\"").append(UtilString.makeHtmlSafe(text)).append("\" style=\"width:100px;height:10px;border:1px solid #a0a0a0;\">");
		// Math.round turns a width of 49.5 into 50 for the CSS percentage.
		html.append("<div style=\"width:").append(Math.round(width)).append("%;height:10px;background-color:").append(colour).append(";\"></div>");
		html.append("</div>");
		return html.toString();
	}
}
