/*
 * Expresses each row as a percentage of the column's first row. preAnalyticFunction reads only row
 * 0 to set the base, and applyAnalyticFunction divides every row by it. The result therefore
 * depends on row order, which isOrderDependant reports.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.log4j.Category;

public class PercentageOfInitialValueAnalyticFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: PercentageOfInitialValueAnalyticFunction.java,v 1.2 2010/09/09 01:26:27 asmith Exp $";
	private static final Category log = Category.getInstance(PercentageOfInitialValueAnalyticFunction.class);
	/**
	 * Base taken from row 0; null when that row is missing, not a Number, or zero, and every row
	 * then yields null.
	 */
	private BigDecimal initialValue = null;
	private Object[] result = null;
	public boolean Accumulative = true;

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.running.initial.percentage.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.running.initial.percentage.description");
	}

	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.running.initial.percentage", new Object[] { column });
	}

	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public void preAnalyticFunction(Object[] data) {
		// Cleared first so that an empty or unusable first row does not reuse an earlier base.
		initialValue = null;
		if (data.length == 0)
			return;
		if (data[0] == null)
			return;
		if (!(data[0] instanceof Number))
			return;

		if (data[0] instanceof BigDecimal)
			initialValue = (BigDecimal) data[0];
		else
			initialValue = new BigDecimal(data[0].toString());

		// A zero base is dropped so that no later division by zero occurs.
		if (initialValue.compareTo(Const.BDZERO) == 0) {
			initialValue = null;
			return;
		}
		log.debug("Initial Value: " + initialValue);
	}

	@Override
	public Object applyAnalyticFunction(int row, Object x) {
		BigDecimal thisNumber = null;
		if (x == null)
			return null;
		if (initialValue == null)
			return null;

		if (x instanceof BigDecimal)
			thisNumber = (BigDecimal) x;
		else
			thisNumber = new BigDecimal(x.toString());

		// Divides to 34 significant digits under MathContext.DECIMAL128 instead of a fixed scale;
		// with a base of 200, a row of 50 gives 25 and the first row gives 100.
		return thisNumber.multiply(BigDecimal.valueOf(100)).divide(initialValue, MathContext.DECIMAL128);
	}

	@Override
	public int getReturnType() {
		return 1;
	}

	/**
	 * True because the base comes from whichever row is first.
	 */
	public boolean isOrderDependant() {
		return true;
	}

	@Override
	public boolean acceptsNativeType(int thisType) {
		return thisType == 1;
	}

	@Override
	public boolean isPivotEnabled() {
		return true;
	}
}
