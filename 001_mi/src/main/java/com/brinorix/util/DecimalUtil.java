package com.brinorix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * BigDecimal helpers.
 */
public class DecimalUtil {

	private DecimalUtil() {
	}

	/**
	 * a / b to a scale; null when b is zero (or either is null).
	 */
	public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale, RoundingMode rounding) {
		if (a == null || b == null || b.signum() == 0) return null;
		return a.divide(b, scale, rounding);
	}
}
