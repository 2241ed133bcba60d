/*
 * Expresses each number as a percentage of the largest absolute value in the column, so results
 * range from -100 to 100. preAnalyticFunction scans every row for that maximum and
 * applyAnalyticFunction divides each row by it, so the scan must happen first.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class PercentageAgainstAbsoluteMaximumAnalyticFunction extends AnalyticalFunction {
	private static final Category log = Category.getInstance(PercentageAgainstAbsoluteMaximumAnalyticFunction.class);
	/**
	 * Largest absolute value seen; stays null when no row holds a Number.
	 */
	private BigDecimal maximum = null;

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.percentageabsolute.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.percentageabsolute.description");
	}

	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.percentageabsolute", new Object[] { column });
	}

	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	public int getReturnType() {
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int thisType) {
		return thisType == 1;
	}

	@Override
	public void preAnalyticFunction(Object[] data) {
		BigDecimal thisNumber = null;
		// Reset so that a second run does not keep an earlier column's maximum.
		maximum = null;
		log.debug("Processing Data for Percentage of Absolute Maximum...");
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i] instanceof Number) {
				if (data[i] instanceof BigDecimal)
					thisNumber = (BigDecimal) data[i];
				else
					thisNumber = new BigDecimal(data[i].toString());
				// For rows -8, 3 and 5 the maximum becomes 8.
				if (maximum == null)
					maximum = thisNumber.abs();
				else if (thisNumber.abs().compareTo(maximum) > 0)
					maximum = thisNumber.abs();
			}
		}
	}

	public Object applyAnalyticFunction(int row, Object x) {
		if (x == null)
			return null;
		else if (!(x instanceof Number))
			return null;

		BigDecimal thisNumber = null;
		if (x instanceof BigDecimal)
			thisNumber = (BigDecimal) x;
		else
			thisNumber = new BigDecimal(x.toString());

		// The result keeps at least the input's number of decimals; a negative scale, as in 1E+2,
		// counts as zero.
		int scale = thisNumber.scale();
		if (scale < 0)
			scale = 0;
		// No numbers, or a column of zeros, gives null rather than a division by zero.
		if (maximum == null || maximum.compareTo(Const.BDZERO) == 0)
			return null;
		else {
			// Divides to 50 decimals and strips zeros, then pads back: with maximum 8, an input of
			// 4.00 gives 50.000…, which is stripped to 5E+1 and then set to scale 2 as 50.00.
			BigDecimal y = thisNumber.multiply(HUNDRED).divide(maximum, 50, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
			if (y.scale() < scale)
				y = y.setScale(scale);
			return y;
		}
	}

	@Override
	public boolean isPivotEnabled() {
		return true;
	}

	private final static BigDecimal HUNDRED = new BigDecimal("100");

}
