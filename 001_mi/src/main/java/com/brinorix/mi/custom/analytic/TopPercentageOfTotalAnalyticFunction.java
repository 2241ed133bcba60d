/*
 * Keeps the rows whose value, as a percentage of the column total, is at least 100 minus the
 * cutoff (TOP) or at most the cutoff (BOTTOM), and shows that percentage in place of the value.
 * preAnalyticFunction must run first to cap the cutoff, fix the direction and sum the numeric
 * cells into total. applyAnalyticFunction then tests each row on its own against these fields,
 * with no ranking or accumulation.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class TopPercentageOfTotalAnalyticFunction extends AnalyticalFunction
{
	private static final String cvsId = "$Id: TopPercentageOfTotalAnalyticFunction.java,v 1.6 2014/07/07 07:00:48 devuser Exp $";

	private static final Category log = Category.getInstance(TopPercentageOfTotalAnalyticFunction.class);

	/**
	 * Sum of all numeric cells in the last table, read by applyAnalyticFunction for every row.
	 */
	private BigDecimal total = null;

	private final static BigDecimal HUNDRED = new BigDecimal("100");

	private BigDecimal cutoff = null;

	/**
	 * Direction from TOPBOTTOM; it is "TOP" until preAnalyticFunction runs, and anything other
	 * than "BOTTOM" is treated as TOP.
	 */
	private String mode = "TOP";


	@Override
	public String getName()
	{
		return UtilString.getResourceString("mi.text.analytic.function.filter.percentage.of.total.name");
	}

	@Override
	public String getDescription()
	{
		return UtilString.getResourceString("mi.text.analytic.function.filter.percentage.of.total.description");
	}

	@Override
	public String getColumnHeading(String baseHeading)
	{
		Number cutOffValue = (Number) getParameterValue("CUTOFF");

		if("BOTTOM".equals(mode))
		{
			return UtilString.getResourceString("mi.text.analytic.function.filter.percentage.of.total.bottom", new Object[] {cutOffValue, baseHeading});
		}
		else return UtilString.getResourceString("mi.text.analytic.function.filter.percentage.of.total.top", new Object[] {cutOffValue, baseHeading});
	}

	@Override
	protected void setupParameters()
	{
		UserInputParameters.Parameter cutOffTotal = new UserInputParameters.Parameter();
		cutOffTotal.setUniqueKey("CUTOFF");
		cutOffTotal.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.cut.off.percentage"));
		cutOffTotal.setDescription(UtilString.getResourceString("mi.text.analytic.function.cut.off.percentage.desc"));
		cutOffTotal.setDataType(1);
		cutOffTotal.setDisplayType(2);
		cutOffTotal.setDefaultValue(new Integer(10));
		addParameter(cutOffTotal, true);

		UserInputParameters.Parameter topBottom = new UserInputParameters.Parameter();
		topBottom.setUniqueKey("TOPBOTTOM");
		topBottom.setDisplayName(UtilString.getResourceString("mi.text.direction"));
		topBottom.setDescription(UtilString.getResourceString("mi.text.analytic.function.filter.top.bottom.percentage"));
		topBottom.setDataType(2);
		topBottom.setDisplayType(7);
		topBottom.addOption("TOP", UtilString.getResourceString("mi.text.top"));
		topBottom.addOption("BOTTOM", UtilString.getResourceString("mi.text.bottom"));
		topBottom.setDefaultValue("TOP");
		addParameter(topBottom);
	}

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public int getReturnType() {
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 1;
	}

	@Override
	public void preAnalyticFunction(Object[] table)
	{
		Number cutOffValue = (Number) getParameterValue("CUTOFF");
		if (cutOffValue.floatValue() > 100)
			cutOffValue = HUNDRED;
		
		cutoff = new BigDecimal(cutOffValue.floatValue());

		this.mode = (String) getParameterValue("TOPBOTTOM");

		// For TOP the stored threshold becomes 100 minus the cutoff, so a cutoff of 10 keeps only
		// rows holding at least 90 percent of the total.
		if (!"BOTTOM".equals(mode))
		{
			//create the inverse cutoff
			cutoff = new BigDecimal(100.0f - cutOffValue.floatValue());
		}

		// Add all values in column
		Object returnValue = null;

		log.debug("Processing Data for Percentage of Total...");

		total = Const.BDZERO;

		for(int i = 0; i < table.length; i++)
		{
			if(table[i] != null && table[i] instanceof Number)
			{
				BigDecimal tm_val = null;

				if(table[i] instanceof BigDecimal)
				{
					tm_val = (BigDecimal) table[i];
				}
				else
				{
					// Numbers that are not BigDecimal are converted through their decimal text, so
					// the total is summed in exact decimal arithmetic.
					tm_val = new BigDecimal(table[i].toString());
				}

				total = total.add(tm_val);
			}
		}

		log.debug("Percentage Total: " + total);

	}


	@Override
	public Object applyAnalyticFunction(int row, Object source)
	{
		// Null and non-numeric cells return null without being removed; the same holds when the
		// total is zero, which avoids a division by zero.
		if (source == null)
			return null;

		if (!(source instanceof Number))
			return null;

		BigDecimal tm_source = null;

		if(source instanceof BigDecimal)
		{
			tm_source = (BigDecimal) source;
		}
		else
		{
			tm_source = new BigDecimal(source.toString());
		}

		// The result keeps at least the source value's decimal places; a negative scale such as
		// 1E+3 counts as 0.
		int prec = tm_source.scale();

		if (prec < 0)
			prec = 0;

		BigDecimal high = tm_source.multiply(HUNDRED);

		if (total.signum() == 0)
			return null;

		BigDecimal percentage = high.divide(total,50,BigDecimal.ROUND_HALF_UP);


		// Example: source 12.50 with total 50 divides to 25.000…, strips to 25 and is padded back
		// to 25.00.
		percentage = percentage.stripTrailingZeros();

		if (percentage.scale() < prec)
		{
			percentage = percentage.setScale(prec);
		}

		// BOTTOM removes rows above the cutoff and TOP removes rows below 100 minus the cutoff, so
		// a value exactly at the threshold stays.
		if("BOTTOM".equals(this.mode))
		{
			if(percentage.compareTo(cutoff) > 0)
			{
				removeRow(row);
			}
		}
		else
		{
			if(percentage.compareTo(cutoff) < 0)
			{
				removeRow(row);
			}
		}
		return percentage;
	}

	public boolean isPivotEnabled()
	{
		return true;
	}
}
