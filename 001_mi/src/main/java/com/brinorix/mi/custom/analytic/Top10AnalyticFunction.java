/*
 * Ranks the distinct non-null values of a column from largest to smallest and keeps only rows
 * ranked 1 to 10. preAnalyticFunction sorts the values and builds the value-to-rank map once,
 * resetting both rank and map first. applyAnalyticFunction then removes each row that is null or
 * ranked beyond 10 and returns its rank.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Category;

public class Top10AnalyticFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: Top10AnalyticFunction.java,v 1.6 2014/11/05 04:51:25 akelly Exp $";

	private static final Category log = Category.getInstance(Top10AnalyticFunction.class);
	private int rank=0;
	private HashMap<Object, Integer> values = new HashMap<Object, Integer>();
	
	@Override
	public String getName(){
		return UtilString.getResourceString("mi.text.analytic.function.topten.name");
	}

	@Override
	public String getDescription(){
		return UtilString.getResourceString("mi.text.analytic.function.topten.description");
	}

	@Override
	public String getColumnHeading(String columnName){
		return UtilString.getResourceString("mi.text.analytic.function.topten", new Object[]{columnName});
	}

	@Override
	public String getCategory(){
		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public int getReturnType(){
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int typeToProcess) {
		return typeToProcess==1;
	}
	
	@Override
	public void preAnalyticFunction(Object[] valueToProcess) {
		if(log.isDebugEnabled())log.debug("Processing Data for Top 10...");
		UtilArray.sortArray(valueToProcess, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2) {
				// Nulls sort before everything; other values must be mutually Comparable or the
				// cast fails.
				if(o1 == null && o2 == null) return 0;
				if(o1 == null) return -1;
				if(o2 == null) return 1;
				return ((Comparable) o1).compareTo(o2);
			}}
		);
		rank = 0;
		values.clear();
		// Walking from the largest value down gives dense ranks: equal values share a rank, so 9,
		// 9, 7 rank 1, 1, 2, and more than ten rows can survive.
		for(int i=valueToProcess.length-1;i>=0;i--){
			if(valueToProcess[i] == null) continue;
			else if(values.get(valueToProcess[i])==null){
				values.put(valueToProcess[i], new Integer(++rank));
			}
		}
	}

	@Override
	public Object applyAnalyticFunction(int rowNumber, Object valueToProcess) {
		Integer val = null;
		if(valueToProcess != null) val = values.get(valueToProcess);
		// The row is removed when null, unranked or past 10, yet the method still returns its
		// rank, or null for a null value.
		if(val == null || val.intValue() > 10){
			removeRow(rowNumber);
		}
		if(valueToProcess == null) return null;
		else return values.get(valueToProcess);
	}
}
