/*
 * Gives the percentage change of each row's value relative to the same row's value in a column the
 * user chooses, computed as the row value times 100, divided by that column's value, minus 100.
 * setupParameters declares the column as FIELD and applyAnalyticFunction reads it by row number,
 * so no pre-pass is needed.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class PercentageChangeAgainstColumnAnalyticalFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: PercentageChangeAgainstColumnAnalyticalFunction.java,v 1.3 2011/02/07 02:42:40 jdoe Exp $";
	private final static Category log = Category.getInstance(PercentageChangeAgainstColumnAnalyticalFunction.class);

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagechangecolumn.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagechangecolumn.description");
	}

	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.percentagecolumn", new Object[] { column });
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
	protected void setupParameters() {
		// FIELD's value is read later as a row-indexed array of numbers that must cover every row
		// passed in.
		UserInputParameters.Parameter numerator = new UserInputParameters.Parameter();
		numerator.setUniqueKey("FIELD");
		numerator.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.percentagecolumn.parameter.column.name"));
		numerator.setDescription(UtilString.getResourceString("mi.text.analytic.function.percentagecolumn.parameter.column.description"));
		numerator.setDataType(100);
		numerator.setAcceptsFieldType(1, true);
		numerator.setDisplayType(6);
		addParameter(numerator);
	}

	/**
	 * Zero is returned when either value is missing; OneHundred is subtracted from each ratio.
	 */
	private static Number Zero = new BigDecimal("0");
	private static BigDecimal OneHundred = new BigDecimal("100");

	@Override
	public Object applyAnalyticFunction(int row, Object x) {
		// y comes from the chosen column and divides; z is this row's value and is multiplied.
		Number y = (Number) ((Object[]) getParameterValue("FIELD"))[row];
		Number z = (Number) x;

		// Missing input on either side yields 0 rather than null.
		if (y == null || z == null)
			return Zero;

		BigDecimal bddivisor = null;
		if (z instanceof BigDecimal)
			bddivisor = (BigDecimal) z;
		else
			bddivisor = new BigDecimal(z.toString());

		int scale = bddivisor.scale();
		if (scale < 0)
			scale = 0;

		BigDecimal bdnumerator = null;
		if (y instanceof BigDecimal)
			bdnumerator = (BigDecimal) y;
		else
			bdnumerator = new BigDecimal(y.toString());

		// A zero in the chosen column gives null instead of a division by zero.
		if (bdnumerator.compareTo(Const.BDZERO) == 0)
			return null;
		else {
			// With a row value of 150 and a chosen value of 120, 15000/120 is 125, so the result
			// is 25; a row value of 90 gives 75 and then -25.
			BigDecimal bdresult = bddivisor.multiply(new BigDecimal("100")).divide(bdnumerator, 50, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
			if (bdresult.scale() < scale)
				bdresult = bdresult.setScale(scale);
			// Subtraction keeps the larger scale of the two operands, so decimals padded above
			// survive.
			return bdresult.subtract(OneHundred);
		}
	}
}
