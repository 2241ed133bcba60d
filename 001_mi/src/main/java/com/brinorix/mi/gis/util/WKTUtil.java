package com.brinorix.mi.gis.util;

import com.brinorix.mi.gis.data.GISPoint;

/**
 * Reads geometries written as Well Known Text (e.g. POINT (151.21 -33.87)).
 */
public class WKTUtil {

	private WKTUtil() {
	}

	/**
	 * Reads a WKT point, longitude first.
	 * 
	 * @param wkt			the text, e.g. POINT (151.21 -33.87)
	 * @param precision		decimal places the point is written with (0 or less: all)
	 * @param cacheField	the field whose value identifies the cached geometry, or null
	 * @return the point, or null when wkt is null or empty
	 * @throws IllegalArgumentException when the text is not a point
	 */
	public static GISPoint parseWKTPoint(String wkt, int precision, String cacheField) {
		return parsePoint(wkt, precision, null, cacheField);
	}

	/**
	 * Reads the WKT value of a geometry field. A point is returned as a GISPoint; any other
	 * geometry (polygon, line ...) is kept as its text.
	 * 
	 * @param wkt			the text
	 * @param precision		decimal places a point is written with (0 or less: all)
	 * @param textformat	LONLAT (the default) or LATLON: the order of the coordinates in the text
	 * @param cacheField	the field whose value identifies the cached geometry, or null
	 * @return the geometry, or null when wkt is null or empty
	 */
	public static Object parseWKTField(String wkt, int precision, String textformat, String cacheField) {
		if (wkt == null || wkt.trim().length() == 0) {
			return null;
		}
		String text = wkt.trim();
		if (text.toUpperCase().startsWith("POINT")) {
			return parsePoint(text, precision, textformat, cacheField);
		}
		return text;
	}

	private static GISPoint parsePoint(String wkt, int precision, String textformat, String cacheField) {
		if (wkt == null || wkt.trim().length() == 0) {
			return null;
		}
		String text = wkt.trim();
		if (!text.toUpperCase().startsWith("POINT")) {
			throw new IllegalArgumentException("Not a WKT point: " + wkt);
		}
		int open = text.indexOf('(');
		int close = text.lastIndexOf(')');
		if (open < 0 || close < open) {
			throw new IllegalArgumentException("Not a WKT point: " + wkt);
		}
		String[] coords = text.substring(open + 1, close).trim().split("\\s+");
		if (coords.length < 2) {
			throw new IllegalArgumentException("Not a WKT point: " + wkt);
		}
		double first = Double.parseDouble(coords[0]);
		double second = Double.parseDouble(coords[1]);
		if ("LATLON".equals(textformat)) {
			return new GISPoint(second, first, precision, cacheField);
		}
		return new GISPoint(first, second, precision, cacheField);
	}
}
