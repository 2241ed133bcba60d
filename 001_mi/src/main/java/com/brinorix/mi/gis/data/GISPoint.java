package com.brinorix.mi.gis.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A point geometry: longitude (x) and latitude (y). Written as Well Known Text by toString, with
 * the given number of decimal places (all of them when that number is 0 or less).
 */
public class GISPoint implements Serializable {

	private double x;
	private double y;
	private int precision;
	private String cacheField = null;

	/**
	 * @param x			longitude
	 * @param y			latitude
	 * @param precision	decimal places written by toString; 0 or less writes all
	 * @param cacheField	the field whose value identifies the cached geometry, or null
	 */
	public GISPoint(double x, double y, int precision, String cacheField) {
		this.x = x;
		this.y = y;
		this.precision = precision;
		this.cacheField = cacheField;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getLongitude() {
		return x;
	}

	public double getLatitude() {
		return y;
	}

	public int getPrecision() {
		return precision;
	}

	private String format(double value) {
		if (precision <= 0) {
			return Double.toString(value);
		}
		return new BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The point in Well Known Text, e.g. POINT (151.21 -33.87).
	 */
	public String toString() {
		return "POINT (" + format(x) + " " + format(y) + ")";
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof GISPoint)) {
			return false;
		}
		GISPoint p = (GISPoint) obj;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
		return (int) (bits ^ (bits >>> 32));
	}
}
