/*
 * Expresses each row's value as a percentage of the same row's value in another numeric column
 * chosen by the user. setupParameters declares that column as the FIELD parameter.
 * applyAnalyticFunction reads that column's value for the row and computes the row value times 100
 * divided by it, so no pre-pass is needed.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class PercentageAgainstColumnAnalyticalFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: PercentageAgainstColumnAnalyticalFunction.java,v 1.4 2011/02/07 02:42:40 jdoe Exp $";
	private final static Category log = Category.getInstance(PercentageAgainstColumnAnalyticalFunction.class);

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagecolumn.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.percentagecolumn.description");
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
		// FIELD's value is later read as an array of numbers indexed by row, so it must have at
		// least as many entries as the rows passed in.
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
	 * Returned when either side of a row is missing.
	 */
	private static Number Zero = new BigDecimal("0");

	@Override
	public Object applyAnalyticFunction(int row, Object x) {
		// y, from the chosen column, is the value divided by; z, this row's value, is the one
		// multiplied, whatever the variable names below suggest.
		Number y = (Number) ((Object[]) getParameterValue("FIELD"))[row];
		Number z = (Number) x;

		// A missing value on either side yields 0, not null.
		if (y == null || z == null)
			return Zero;

		BigDecimal bddivisor = null;
		if (z instanceof BigDecimal)
			bddivisor = (BigDecimal) z;
		else
			bddivisor = new BigDecimal(z.toString());

		// The row's own scale, clamped at zero, sets the least number of decimals in the result.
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
			// For a row value 30 and a chosen value 120, 3000/120 gives 25; a row value 30.0 keeps
			// one decimal and gives 25.0.
			BigDecimal bdresult = bddivisor.multiply(new BigDecimal("100")).divide(bdnumerator, 50, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
			if (bdresult.scale() < scale)
				bdresult = bdresult.setScale(scale);
			return bdresult;
		}
	}
}
