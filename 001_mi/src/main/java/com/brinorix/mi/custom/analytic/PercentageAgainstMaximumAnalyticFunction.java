/*
 * Expresses each number as a percentage of the column's largest signed value. preAnalyticFunction
 * scans the rows for that maximum and applyAnalyticFunction divides each row by it, so the scan
 * must come first. When the maximum is negative, values below it give results above 100; for a
 * maximum of -2, a value of -4 gives 200.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class PercentageAgainstMaximumAnalyticFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: PercentageAgainstMaximumAnalyticFunction.java,v 1.5 2011/02/07 02:42:40 jdoe Exp $";
	private final static Category log = Category.getInstance(PercentageAgainstMaximumAnalyticFunction.class);
	/**
	 * Largest Number by compareTo, sign included; null when no row holds a Number.
	 */
	private BigDecimal maximum = null;

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagemaximum.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagemaximum.description");
	}

	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.percentagemaximum", new Object[] { column });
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
		// Cleared so that values from an earlier column do not carry over.
		maximum = null;
		log.debug("Processing Data for Percentage of Maximum...");
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i] instanceof Number) {
				if (data[i] instanceof BigDecimal)
					thisNumber = (BigDecimal) data[i];
				else
					thisNumber = new BigDecimal(data[i].toString());
				// The first Number found seeds the maximum; for rows -5, 2 and 7 it ends at 7.
				if (maximum == null)
					maximum = thisNumber;
				else if (thisNumber.compareTo(maximum) > 0)
					maximum = thisNumber;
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

		// A negative scale counts as zero, so an input like 1E+2 yields a result of at least scale
		// zero.
		int scale = thisNumber.scale();
		if (scale < 0)
			scale = 0;
		// With no numbers, or a maximum of zero, the row gives null.
		if (maximum == null || maximum.compareTo(Const.BDZERO) == 0)
			return null;
		else {
			// For maximum 7 and input 3.5, 350.0/7 becomes 50 after stripping zeros, then is
			// padded to 50.0 to match the input's one decimal.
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
