package com.brinorix.util;

import java.awt.Color;
import java.util.ArrayList;

import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Colour helpers.
 */
public class UtilColour {

	private UtilColour() {
	}

	/**
	 * The colours of a colour scheme kept as a chart format of a report.
	 *
	 * @param formatCode the format (e.g. MAPBANDCOLOUR)
	 * @param chartId the chart
	 * @param key the axis the format is kept for (null: none)
	 * @return the colour codes; empty when the report has no such format
	 */
	public static ArrayList<String> getColourList(ReportWrapperBean rwb, String formatCode, Integer chartId, String key) {
		ArrayList<String> list = new ArrayList<String>();
		ReportFormatBean rfb = key == null ? rwb.getReportFormat("CHART", null, formatCode, null, chartId)
				: rwb.getReportFormat("CHART", null, formatCode, null, chartId, null, key);
		if (rfb != null && rfb.getFormatCode() != null) {
			for (Object o : UtilString.splitColorString(rfb.getFormatCode())) {
				list.add((String) o);
			}
		}
		return list;
	}

	/**
	 * The colour a fraction of the way from one colour to another (0: the first, 1: the second).
	 */
	public static Color getIntermediateColor(Color from, Color to, double fraction) {
		double f = Math.max(0, Math.min(1, fraction));
		int r = (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * f);
		int g = (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * f);
		int b = (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * f);
		int a = (int) Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * f);
		return new Color(r, g, b, a);
	}

	/**
	 * Whether text on a background colour reads better in a light colour (the background is
	 * dark: its perceived brightness is below the middle).
	 */
	public static boolean shouldUseLightTextColourForBackground(Color background) {
		if (background == null) return false;
		double brightness = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue());
		return brightness < 128;
	}

	/**
	 * The colours of a colour scheme kept as a chart format of a report (codes that are no
	 * colour are left out).
	 */
	public static ArrayList<Color> getColourListColour(ReportWrapperBean rwb, String formatCode, Integer chartId, String key) {
		ArrayList<Color> colours = new ArrayList<Color>();
		for (String code : getColourList(rwb, formatCode, chartId, key)) {
			Color c = UtilString.getColour(code);
			if (c != null) colours.add(c);
		}
		return colours;
	}

	/**
	 * The text colour that reads on a background colour: "#FFFFFF" on dark ones, "#000000" on
	 * light ones (and when the code is no colour).
	 */
	public static String getContrastColour(String backgroundCode) {
		Color c = UtilString.getColour(backgroundCode);
		return c != null && shouldUseLightTextColourForBackground(c) ? "#FFFFFF" : "#000000";
	}
}
