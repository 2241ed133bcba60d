/*
 * Keeps the rows whose numeric values, taken from the largest down (TOP) or the smallest up
 * (BOTTOM), are the first to make up the cutoff percentage of the column total, and shows each
 * kept row's own share of that total. preAnalyticFunction must run first: it sums the column,
 * sorts the values with their row indexes, walks them in the chosen direction and fills
 * finalResultSet. applyAnalyticFunction then only looks each row up in that map, so total, cutoff,
 * mode and finalResultSet are the state shared between the two calls.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Category;

public class TopAccumulativePercentageAnalyticFunction extends AnalyticalFunction {

	private static final String cvsId = "$Id: TopAccumulativePercentageAnalyticFunction.java,v 1.9 2014/07/07 07:00:48 devuser Exp $";

	private static final Category log = Category.getInstance(TopAccumulativePercentageAnalyticFunction.class);

	/**
	 * Sum of every numeric cell of the last table passed to preAnalyticFunction, and the divisor
	 * for all percentages.
	 */
	private BigDecimal total = null;

	private final static BigDecimal HUNDRED = new BigDecimal("100");

	private BigDecimal cutoff = null;

	/**
	 * Maps an original row index to that row's percentage of total, for only the rows selected by
	 * the last preAnalyticFunction run; a missing key means the row is removed.
	 */
	private HashMap<Integer, BigDecimal> finalResultSet = null;

	/**
	 * Direction read from TOPBOTTOM; it stays "TOP" until preAnalyticFunction first runs, and any
	 * value other than "BOTTOM" is walked as TOP.
	 */
	private String mode = "TOP";

	@Override
	public boolean acceptsNativeType(int type)
	{
		return type == 1;
	}

	@Override
	public String getCategory()
	{
		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public String getColumnHeading(String baseHeading)
	{
		// The heading shows CUTOFF as entered, so a cutoff of 150 reads 150 here while
		// preAnalyticFunction works with 100.
		Number cutOffValue = (Number) getParameterValue("CUTOFF");

		if("BOTTOM".equals(mode))
		{
			return UtilString.getResourceString("mi.text.analytic.function.top.accumulative.percentage.bottom", new Object[] {cutOffValue, baseHeading});
		}
		else
			return UtilString.getResourceString("mi.text.analytic.function.top.accumulative.percentage.top", new Object[] {cutOffValue, baseHeading});

	}

	@Override
	public String getDescription()
	{
		return UtilString.getResourceString("mi.text.analytic.function.top.accumulative.percentage.description");
	}

	@Override
	public String getName()
	{
		return UtilString.getResourceString("mi.text.analytic.function.top.accumulative.percentage.name");
	}

	@Override
	public int getReturnType()
	{
		return 1;
	}


	@Override
	protected void setupParameters()
	{
		UserInputParameters.Parameter cutOffTotal = new UserInputParameters.Parameter();
		cutOffTotal.setUniqueKey("CUTOFF");
		cutOffTotal.setDisplayName(UtilString.getResourceString("mi.text.cut.off.percentage"));
		cutOffTotal.setDescription(UtilString.getResourceString("mi.text.cut.off.percentage.desc"));
		cutOffTotal.setDataType(1);
		cutOffTotal.setDisplayType(2);
		cutOffTotal.setDefaultValue(new Integer(10));
		addParameter(cutOffTotal, true);

		UserInputParameters.Parameter topBottom = new UserInputParameters.Parameter();
		topBottom.setUniqueKey("TOPBOTTOM");
		topBottom.setDisplayName(UtilString.getResourceString("mi.text.direction"));
		topBottom.setDescription(UtilString.getResourceString("mi.text.filter.top.bottom.percentage"));
		topBottom.setDataType(2);
		topBottom.setDisplayType(7);
		topBottom.addOption("TOP", UtilString.getResourceString("mi.text.top"));
		topBottom.addOption("BOTTOM", UtilString.getResourceString("mi.text.bottom"));
		topBottom.setDefaultValue("TOP");
		addParameter(topBottom);
	}


	@Override
	public boolean isOrderDependant()
	{
		return true;
	}

	/**
	 * Carries a row's original index with its value so that, after the values are sorted, each
	 * percentage can still be stored under the row number applyAnalyticFunction is later called
	 * with.
	 */
	private class IndexedKeyValuePair
	{
		int index;
		Object value;

		public IndexedKeyValuePair(int i, Object in_value)
		{
			index = i;
			value = in_value;
		}

		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}
	}

	@Override
	public void preAnalyticFunction(Object[] table)
	{
		// Get Cutoff percentage
		Number cutOffValue = (Number) getParameterValue("CUTOFF");
		// With non-negative values the cumulative share ends at exactly 100, so a higher cutoff
		// could not be reached; capping it at 100 makes the walk keep every numeric row.
		if (cutOffValue.floatValue() > 100)
			cutOffValue = HUNDRED;
		cutoff = new BigDecimal(cutOffValue.floatValue());

		this.mode = (String) getParameterValue("TOPBOTTOM");

		// Add all values in column
		Object returnValue = null;
		// Slots for null or non-numeric cells stay null; the comparator sorts them first and the
		// walk skips them.
		IndexedKeyValuePair[] data = new IndexedKeyValuePair[table.length];
		total = Const.BDZERO;

		log.debug("Finding Total, Indexing data");

		for(int i = 0; i < table.length; i++)
		{
			if(table[i] != null && table[i] instanceof Number)
			{
				BigDecimal tmVal = null;

				if(table[i] instanceof BigDecimal)
				{
					tmVal = (BigDecimal) table[i];
				}
				else
				{
					tmVal = new BigDecimal(table[i].toString());
				}

				// Add to total
				total = total.add(tmVal);

				// Add to Indexed Array
				data[i] = new IndexedKeyValuePair(i, tmVal);

			}
		}

		log.debug("Ordering Resultset");

		// Order from lowest to highest
		UtilArray.sortArray(data, new Comparator<IndexedKeyValuePair>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(IndexedKeyValuePair o1, IndexedKeyValuePair o2)
			{
				// Nulls rank below every value, so in ascending order they gather at the start of
				// the array.
				if(o1 == null && o2 == null) return 0;
				else if (o1==null) return -1;
				else if (o2==null) return 1;

				Comparable comp1 = (Comparable) o1.getValue();
				Comparable comp2 = (Comparable) o2.getValue();

				return comp1.compareTo(comp2);
			}
		});

		log.debug("Add numbers until percentage threshold met. ");

		log.debug("Accumulative Total: " + total + " Looking for: " + this.cutoff);

		// Populate a return set, that for each index there is a percentage Value to display
		BigDecimal accTotal = Const.BDZERO;
		BigDecimal tmTotal = Const.BDZERO;

		finalResultSet = new HashMap<Integer, BigDecimal>();
		int idx = 0;

		// Iterate through the sorted data
		for (int i = 0; i < data.length; i++)
		{
			idx = i;
			if (!"BOTTOM".equals(this.mode))
			{
				// TOP starts with the biggest values, at the end of the sorted array
				idx = data.length - 1 - i;
			}

			// null and non-numeric values were never indexed
			if (data[idx] == null)
				continue;

			BigDecimal value =  (BigDecimal) data[idx].getValue();

			// multiply by 100 and divide by total to calculate percentage
			accTotal = accTotal.add(value);
			// Running sum as a percentage of total at 50 decimal places, rounded half up; a zero
			// total yields 0 instead of dividing by zero. Example: values 50, 30, 20 give total
			// 100, and in TOP order cumTot is 50, then 80, then 100.
			BigDecimal cumTot = total.signum() == 0 ? Const.BDZERO : accTotal.multiply(HUNDRED).divide(total,50,BigDecimal.ROUND_HALF_UP);

			value = total.signum() == 0 ? Const.BDZERO : value.multiply(HUNDRED).divide(total,50,BigDecimal.ROUND_HALF_UP);

			// Put Key value into return set
			finalResultSet.put(data[idx].getIndex(), value);

			// BOTTOM
			if ("BOTTOM".equals(this.mode))
			{
				// The row is stored before this test, so the row that reaches the cutoff is kept.
				// Example: TOP with values 50, 30, 20 and cutoff 60 keeps 50 (cumTot 50) and 30
				// (cumTot 80), then stops, so the row holding 20 is removed.
				if (cumTot.floatValue() >= cutoff.floatValue())
				{
					break;
				}
			}
			// TOP
			else
			{
				if (cumTot.floatValue() >= cutoff.floatValue())
				{
					break;
				}
			}
		}
	}

	@Override
	public Object applyAnalyticFunction(int row, Object source)
	{

		// Rows outside the selection, including null and non-numeric cells, have no entry here, so
		// they are removed and get null.
		BigDecimal value = finalResultSet.get(row);

		if (value == null)
				removeRow(row);

		return value;
	}

	@Override
	public boolean isPivotEnabled() {
		return true;
	}

}
