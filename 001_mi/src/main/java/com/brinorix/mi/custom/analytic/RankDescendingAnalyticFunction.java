/*
 * Gives each distinct non-null value a dense rank, with the smallest value ranked 1.
 * preAnalyticFunction sorts the source values ascending with nulls first. Walking from the start,
 * it stores in values the rank of each value's first appearance. applyAnalyticFunction looks the
 * row's value up in that map and ignores recordNo, so it needs preAnalyticFunction to have run on
 * the same data.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Category;

public class RankDescendingAnalyticFunction extends AnalyticalFunction {

	private static final String cvsId = "$Id: RankDescendingAnalyticFunction.java,v 1.7 2014/07/07 07:00:48 devuser2 Exp $";
	private static final Category log = Category.getInstance(RankDescendingAnalyticFunction.class);

	private int rank = 0;
	/**
	 * Keyed by equals and hashCode, so BigDecimal 2.0 and 2.00 get separate ranks, and a value not
	 * seen in preAnalyticFunction maps to null.
	 */
	private java.util.HashMap<Object, Integer> values = new HashMap<Object, Integer>();
	
	public RankDescendingAnalyticFunction() {

	}
	
	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.rankdescending.name");
	}
	
	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.rankdescending.description");
	}

	@Override
	public String getColumnHeading(
			String asColumnHeadingString) {
		
		return UtilString.getResourceString("mi.text.analytic.function.rankdescending", new Object[] { asColumnHeadingString });
	}

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public void preAnalyticFunction(final Object[] source) {
		log.debug("Processing Data for Rank Descending...");
		UtilArray.sortArray(source, new Comparator<Object> () {
			@Override
			public int compare(Object o1, Object o2) {
                if (o1 == null && o2 == null) return 0;
                if (o1 == null) return -1;
                if (o2 == null) return 1;
                return ((Comparable<Object>) o1).compareTo(o2);
            }
        });

        // populate the results using the sorted values
		rank = 0;
		// Resetting rank and the map lets one instance be reused for another data set without
		// keeping old ranks.
		values.clear();

		// The loop relies on source being in ascending order after the sort. From 5, 3, 5, 1 the
		// sorted order is 1, 3, 5, 5, giving 1 rank 1, 3 rank 2 and 5 rank 3. The second 5 is
		// skipped, so ranks have no gaps.
		for (int i = 0; i < source.length; i++) {
				// Check if we already have this object
				if (source[i] == null)
					continue;
				if (values.get(source[i]) != null) {
					continue;
				}
				// first occurrence, assign the next rank
				values.put(source[i], new Integer(++rank));
		}
		
	}	
	
	@Override
	public Object applyAnalyticFunction(int recordNo, Object currentRecordEntry) {
		if (currentRecordEntry == null) {
			return null;
		}
		return values.get(currentRecordEntry);
	}

	@Override
	public int getReturnType() {
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int datablockDataType) {
        return (datablockDataType == 1) ? true : false;
	}

	@Override
	public boolean isPivotEnabled() {
		return true;
	}
	

}
