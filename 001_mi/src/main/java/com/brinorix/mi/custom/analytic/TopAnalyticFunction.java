/*
 * Keeps the rows whose value ranks among the highest topN distinct values and replaces each kept
 * value with its rank, 1 being the largest. preAnalyticFunction sorts the column, gives each
 * distinct value a dense rank while walking from the largest down, and records maxRank.
 * applyAnalyticFunction must run after it, since it removes any row whose value is null, unranked,
 * or ranked above topN or maxRank.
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

public class TopAnalyticFunction extends AnalyticalFunction
{

	private static final String cvsId = "$Id: TopAnalyticFunction.java,v 1.11 2014/11/05 06:18:19 devuser Exp $";

	private static final Category log = Category.getInstance(TopAnalyticFunction.class);

	private int rank = 0;
	private int topN = 0;
	/**
	 * Each distinct non-null value mapped to its dense rank; keys match by equals, so equal values
	 * share one rank.
	 */
	private Map<Object, Integer> values = null;
	/**
	 * Rank of the value at the (topN+1)-th non-null row counting from the largest, or of the
	 * smallest value when there are not that many rows.
	 */
	private int maxRank = 0;

	@Override
	public boolean acceptsNativeType(int type)
	{
		return type == 1;
	}

	@Override
	public String getCategory() {

		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public String getColumnHeading(String baseHeading) {

		return UtilString.getResourceString("mi.text.analytic.function.topn", new Object[] {baseHeading});
	}

	@Override
	public String getDescription() {

		return UtilString.getResourceString("mi.text.analytic.function.topn.description");
	}

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.topn.name");
	}

	@Override
	public int getReturnType() {

		return 1;
	}

	@Override
	protected void setupParameters()
	{
		UserInputParameters.Parameter topN = new UserInputParameters.Parameter();
		topN.setUniqueKey("NUMDISPLAY");
		topN.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.topn.parameter.top.name"));
		topN.setDescription(UtilString.getResourceString("mi.text.analytic.function.topn.parameter.top.description"));
		topN.setDataType(1);
		topN.setDisplayType(2);
		topN.setDefaultValue(new Integer(10));
		addParameter(topN, true);
	}

	@Override
	public void preAnalyticFunction(Object[] table)
	{
		topN = ((Number) getParameterValue("NUMDISPLAY")).intValue();
		log.debug("Processing Data for Top " + topN + "...");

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

		rank = 0;
		this.values = new HashMap<Object, Integer>();
		int ignoredRows = 0;
		boolean fndTop = false;

		for(int i = table.length - 1; i >= 0; i--)
		{
			if(table[i] != null)
			{
				if(!values.containsKey( table[i] ))
				{
					values.put(table[i], ++rank);
				}

				// Example: sorted values 1, 2, 5, 5, 9 with topN 2 give ranks 9→1, 5→2, 2→3, 1→4;
				// the third row from the top is a 5, so maxRank is 2 and both 5s survive alongside
				// 9.
				if(ignoredRows >= topN && !fndTop)
				{
					// determine the max rank as you go through the values in reverse order
					fndTop = true;
					maxRank = values.get(table[i]);
				}

				ignoredRows++;
			}
		}

		// With topN or fewer non-null values, the first non-null entry after sorting is the
		// smallest, whose rank equals the number of distinct values, so maxRank then removes
		// nothing.
		if (!fndTop && table.length > 0)
		{
			// there are less than topN in the result set!
			// get the smallest, it will be the first value != null
			// but we still have to determine the max rank
			for(int i = 0; i < table.length; i++)
			{
				if(table[i] != null)
				{
					maxRank = values.get(table[i]);
					break;
				}
			}
		}
	}

	@Override
	public Object applyAnalyticFunction(int row, Object source)
	{
		Integer integer = null;

		if(source != null)
		{
			integer = values.get(source);
		}

		if( integer==null || integer.intValue() > topN || integer.intValue() > maxRank )
		{
			removeRow(row);
		}

		if(source == null) return null;

		// The returned cell is the rank, not the original value.
		return values.get(source);
	}

}
