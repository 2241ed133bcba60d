package com.brinorix.mi.util;

import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Writes the markup of a dial prompt: a container that the page's script turns into a dial
 * between the prompt's lowest and highest value, writing the value chosen into the named input,
 * and the text showing the value.
 */
public class ParamDialTag
{
	private ParamDialTag()
	{
	}

	/**
	 * @param context where the filter is defined
	 * @param filter the prompt
	 * @param inputName the name of the input that holds the value
	 * @param elementId the id the dial's elements are named from
	 * @param textClassName the style class of the text showing the value, may be null
	 * @return the markup
	 */
	public static String printDialHtml(FilterContext context, PromptFilter filter, String inputName, String elementId, String textClassName)
	{
		BigDecimal min = filter.getMinimumValue() == null ? BigDecimal.ZERO : filter.getMinimumValue();
		BigDecimal max = filter.getMaximumValue() == null ? min : filter.getMaximumValue();
		BigDecimal value = min;
		if (filter.getValue1() != null)
		{
			try
			{
				value = new BigDecimal(filter.getValue1().trim());
			}
			catch (NumberFormatException e)
			{
				value = min;
			}
		}
		if (value.compareTo(min) < 0)
			value = min;
		if (value.compareTo(max) > 0)
			value = max;
		int decimals = Math.max(0, filter.getNumberOfDecimals());
		String text = value.setScale(decimals, RoundingMode.HALF_UP).toPlainString();

		StringBuilder out = new StringBuilder();
		out.append("<div class=\"paramDial\" id=\"").append(UtilString.xmlEscape(elementId + "|dial", true)).append("\"");
		out.append(" yfInput=\"").append(UtilString.xmlEscape(inputName, true)).append("\"");
		out.append(" yfMin=\"").append(min.toPlainString()).append("\"");
		out.append(" yfMax=\"").append(max.toPlainString()).append("\"");
		out.append(" yfValue=\"").append(value.toPlainString()).append("\"");
		out.append(" yfDecimals=\"").append(decimals).append("\"");
		if (filter.getColour() != null)
			out.append(" yfColour=\"").append(UtilString.xmlEscape(filter.getColour(), true)).append("\"");
		out.append(">\n");
		out.append("<span id=\"").append(UtilString.xmlEscape(elementId + "|dialText", true)).append("\"");
		if (textClassName != null)
			out.append(" class=\"").append(UtilString.xmlEscape(textClassName, true)).append("\"");
		out.append(">").append(UtilString.xmlEscape(text, false)).append("</span>\n");
		out.append("</div>\n");
		return out.toString();
	}
}
