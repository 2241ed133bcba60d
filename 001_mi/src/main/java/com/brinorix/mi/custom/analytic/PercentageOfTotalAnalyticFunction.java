/*
 * Expresses each number as a percentage of the column's sum. preAnalyticFunction adds up every
 * Number in the column and applyAnalyticFunction divides each row by that sum, so the sum must be
 * computed first; until then total is null.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class PercentageOfTotalAnalyticFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: PercentageOfTotalAnalyticFunction.java,v 1.5 2011/06/16 04:04:19 jdoe Exp $";
	private final static Category log = Category.getInstance(PercentageOfTotalAnalyticFunction.class);
	/**
	 * Sum of all numeric rows from the last pre-pass.
	 */
	private BigDecimal total = null;

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagetotal.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagetotal.description");
	}

	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.percentagetotal", new Object[] { column });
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
		log.debug("Processing Data for Percentage of Total...");
		// Restarts from zero on each pass; null and non-numeric rows add nothing.
		total = Const.BDZERO;
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i] instanceof Number) {
				if (data[i] instanceof BigDecimal)
					thisNumber = (BigDecimal) data[i];
				else
					thisNumber = new BigDecimal(data[i].toString());
				total = total.add(thisNumber);
			}
		}
		log.debug("Percentage Total: " + total);
	}

	public Object applyAnalyticFunction(int row, Object x) {
		if (x == null)
			return null;
		else if (!(x instanceof Number))
			return null;

		// A zero total, from a column with no numbers or from values that cancel, gives 0 rather
		// than null.
		if (total.compareTo(Const.BDZERO) == 0) {
			return Const.BDZERO;
		}

		BigDecimal thisNumber = null;
		if (x instanceof BigDecimal)
			thisNumber = (BigDecimal) x;
		else
			thisNumber = new BigDecimal(x.toString());

		// The input's scale, clamped at zero, is the least number of decimals kept.
		int scale = thisNumber.scale();
		if (scale < 0)
			scale = 0;

		// For rows 1 and 3 the total is 4; an input of 1.0 gives 100.0/4, stripped to 25 and
		// padded back to 25.0.
		BigDecimal y = thisNumber.multiply(HUNDRED).divide(total, 50, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
		if (y.scale() < scale) {
			y = y.setScale(scale);
		}

		return y;
	}

	@Override
	public boolean isPivotEnabled() {
		return true;
	}

	private final static BigDecimal HUNDRED = new BigDecimal("100");

}
