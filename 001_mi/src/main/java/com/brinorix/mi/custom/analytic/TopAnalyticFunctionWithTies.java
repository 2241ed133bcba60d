/*
 * Keeps the rows whose value falls within the top N by competition ranking, where tied values
 * share the rank of their first position and the next distinct value skips ahead, and returns that
 * rank in place of the value. preAnalyticFunction sorts the column and builds the value-to-rank
 * map while walking from the largest value down. applyAnalyticFunction must run afterwards; it
 * removes every row whose value is null, unranked or ranked above topN.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class TopAnalyticFunctionWithTies extends AnalyticalFunction
{

	private static final Category log = Category.getInstance(TopAnalyticFunctionWithTies.class);

	/**
	 * Rank last assigned during the walk; it only matters inside preAnalyticFunction.
	 */
	private int Rank=0;
	private int topN = 0;
	/**
	 * Each distinct non-null value mapped to the rank of its first, highest position.
	 */
	private Map<Object, Integer> values = null;

	
	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getName()
	 */
	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.topnties.name");
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getDescription()
	 */
	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.topnties.description");
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getColumnHeading(java.lang.String)
	 */
	@Override
	public String getColumnHeading(String baseHeading) {
		return UtilString.getResourceString("mi.text.analytic.function.topnties", new Object[] {baseHeading});
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getCategory()
	 */
	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getReturnType()
	 */
	@Override
	public int getReturnType() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#acceptsNativeType(int)
	 */
	@Override
	public boolean acceptsNativeType(int type)
	{
		return type == 1;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#setupParameters()
	 */
	@Override
	protected void setupParameters()
	{
		UserInputParameters.Parameter topN = new UserInputParameters.Parameter();
		topN.setUniqueKey("NUMDISPLAY");
		topN.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.topnties.parameter.top.name"));
		topN.setDescription(UtilString.getResourceString("mi.text.analytic.function.topnties.parameter.top.description"));
		topN.setDataType(1);
		topN.setDisplayType(2);
		topN.setDefaultValue(new Integer(10));
		addParameter(topN, true);
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#preAnalyticFunction(java.lang.Object[])
	 */
	@Override
	public void preAnalyticFunction(Object[] table)
	{
		// Create a list of all unique values, and limit it to the top N
		topN = ((Number) getParameterValue("NUMDISPLAY")).intValue();
		log.debug("Processing Data for Top " + topN + "...");

		// The table has to be sorted so that equal values at different positions get the same rank
		UtilArray.sortArray(table, new Comparator<Object>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Object o1, Object o2)
			{
				if(o1 == null && o2 == null) return 0;
				else if (o1==null) return -1;
				else if (o2==null) return 1;
				Comparable comp1 = (Comparable) o1;
				Comparable comp2 = (Comparable) o2;

				return comp1.compareTo(comp2);
			}
		});

		Rank = 0;
		int count = 0;
		values = new HashMap<Object, Integer>();
		Object previous = null;

		for(int i = table.length - 1; i >= 0; i--)
		{
			if(table[i] != null)
			{
				// count is this row's position among non-null values from the top, so it becomes
				// the rank of a new value.
				count++;

				// Rank may also change here on a repeated value, but the map check below keeps the
				// rank stored at that value's first occurrence. Example: sorted values 1, 5, 5, 9
				// give 9→1, 5→2 and 1→4, so topN 2 or 3 keeps 9 and both 5s and removes 1.
				if(previous == null || count==1 || table[i] != previous)
				{
					// next rank
					Rank = count;
				}

				if( values.get(table[i]) == null)
				{
					values.put(table[i], Rank);
				}

				// remember previous value
				previous = table[i];

			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#applyAnalyticFunction(int, java.lang.Object)
	 */
	@Override
	public Object applyAnalyticFunction(int row, Object source) {

		Integer integer = null;

		if(source != null)
		{
			integer = values.get(source);
		}
		
		// A null cell has no rank and is removed along with every value ranked past topN; topN 0
		// removes all rows.
		if(integer == null || integer.intValue() > topN )
		{
			removeRow(row);
		}
		
		if(source == null) return null;

		return values.get(source);

	}
}
