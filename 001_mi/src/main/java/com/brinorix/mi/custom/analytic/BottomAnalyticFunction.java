package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Analytic function for showing bottom N values. This is focused on showing the view
 * that shows the rows with the lowest value.
 */
public class BottomAnalyticFunction extends AnalyticalFunction {

	private static final String cvsId = "$Id: BottomAnalyticFunction.java,v 1.6 2013/12/11 00:58:22 jdoe Exp $";
	/**
	 * Logger for this class
	 */
	public static final Category log = Category.getInstance(BottomAnalyticFunction.class);
	private int Rank = 0;
	private Integer bottomN = null;
	private Map<Object, Integer> values = null;

	/**
	 * @return report name.
	 */
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.rank.bottom");
	}

	/**
	 * @return report desc
	 */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.rank.bottom.description");
	}

	public String getColumnHeading(String hdr) {
		return UtilString.getResourceString("mi.text.analytic.function.rank.of", new Object[]{hdr});
	}

	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	public int getReturnType() {
		return 1;
	}

	/**
	 * This function can only accept number types
	 * @param nativeDataType the field's native data type
	 * @return true if the field type is supported
	 */
	public boolean acceptsNativeType(int nativeDataType) {
		return (nativeDataType == 1);
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("NUMDISPLAY");
		p.setDataType(1);
		p.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.rank.bottom.parameter.title"));
		p.setDescription(UtilString.getResourceString("mi.text.analytic.function.rank.bottom.parameter.howmanytodisplay"));
		p.setDisplayType(2);
		p.setDefaultValue(new Integer(10));
		addParameter(p, true);
	}

	/**
	 * Sorts the data and gives each distinct non-null value a rank,
	 * starting at 1 for the lowest value. Rows ranked above N are
	 * removed in the applyAnalyticFunction() call.
	 */
	public void preAnalyticFunction(Object[] data) throws Exception {

		Number bottomNumber = (Number) getParameterValue("NUMDISPLAY");
		// The parameter is read as any Number and truncated to int, so a value of 10.7 keeps the
		// bottom 10 ranks.
		bottomN = new Integer(bottomNumber.intValue());
		log.debug("Processing Data for Bottom " + this.bottomN + "...");
		/*
		 * We need to sort the array
		 */
		UtilArray.sortArray(data, new Comparator() {

			// Nulls sort ahead of every value, and values must be mutually Comparable or the sort
			// throws ClassCastException.
			public int compare(Object o, Object o1) {
				if (o == null && o1 == null) {
					return 0;
				} else if (o == null) {
					return -1;
				} else if (o1 == null) {
					return 1;
				}
				return ((Comparable) o).compareTo(o1);
			}

		});

		/*
		 * Now we have an ordered dataset, rank each distinct value once
		 */
		Rank = 0;
		// Ranks are dense: equal values share one rank and the next distinct value takes the next
		// number. Sorted data 3,3,5,8 gives 3→1, 5→2, 8→3.
		values = new HashMap<Object, Integer>();
		for (int ix = 0; ix < data.length; ix++) {
			if (data[ix] != null && !values.containsKey(data[ix])) {
				Rank++;
				values.put(data[ix], Rank);
			}
		}
	}

	public Object applyAnalyticFunction(int index, Object current) throws Exception {
		Integer t = null;

		if (current != null) {
			t = values.get(current);
		}

		// Null rows and rows ranked above N are removed, and a rank equal to N is kept. With N=2,
		// only the row holding 8 in the example goes.
		if (t == null || t.intValue() > bottomN.intValue()) {
			removeRow(index);
		}
		if (current == null) {
			return null;
		}
		// The returned cell is the row's rank, not its original value.
		return values.get(current);
	}
}
