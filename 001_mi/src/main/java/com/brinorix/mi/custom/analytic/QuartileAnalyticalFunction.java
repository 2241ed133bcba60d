/*
 * Gives each row a quartile number from 1 to 4 by its position in value order. preAnalyticFunction
 * pairs every entry with its original index and sorts the pairs by value, with nulls and
 * non-numbers first. It then walks the sorted pairs handing out quartiles and stores each one at
 * the pair's original index in finalResultSet. applyAnalyticFunction only reads that array by
 * record number, so preAnalyticFunction must run first on a data set longer than any recordNo
 * asked for.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.log4j.Category;

public class QuartileAnalyticalFunction extends AnalyticalFunction {

	private static final String cvsId = "$Id: QuartileAnalyticalFunction.java,v 1.5 2013/12/11 00:58:22 devuser1 Exp $";
	private static final Category log = Category.getInstance(DecileAnalyticalFunction.class);

	/**
	 * Indexed by original record position, with one quartile for every entry of the last data set,
	 * nulls included.
	 */
	private Integer[] finalResultSet = null;

	public QuartileAnalyticalFunction() {

	}

	@Override
	public boolean acceptsNativeType(int datablockDataType) {
		return (datablockDataType == 1) ? true : false;
	}

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}

	@Override
	public String getColumnHeading(String asColumnHeadingString) {
		return UtilString.getResourceString("mi.text.analytic.function.quartile", new Object[] { asColumnHeadingString });
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.quartile.description");
	}

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.quartile.name");
	}

	@Override
	public int getReturnType() {
		return 1;
	}

	@Override
	public void preAnalyticFunction(Object[] aaoDataSet) {
		BigDecimal total = Const.BDZERO;
		IndexedKeyValuePair[] deciles = new IndexedKeyValuePair[aaoDataSet.length];

		log.debug("Finding Total, Indexing data");
		for (int i = 0; i < aaoDataSet.length; i++) {
			BigDecimal voNumber = null;
			if (aaoDataSet[i] == null) {
				deciles[i] = new IndexedKeyValuePair(i, null);
				continue;
			}
			if (aaoDataSet[i] instanceof Number) {
				if (aaoDataSet[i] instanceof BigDecimal) {
					voNumber = (BigDecimal) aaoDataSet[i];
				} else {
					voNumber = new BigDecimal(aaoDataSet[i].toString());
				}
				deciles[i] = new IndexedKeyValuePair(i, voNumber);
			} else {
				// A non-numeric entry keeps its slot with a null value, so every record still gets
				// a quartile.
				deciles[i] = new IndexedKeyValuePair(i, null);
			}
		}

		log.debug("Ordering Resultset");
		UtilArray.sortArray(deciles, new Comparator<IndexedKeyValuePair>() {
			@Override
			public int compare(IndexedKeyValuePair o1, IndexedKeyValuePair o2) {
				Object value1 = (o1 == null) ? null : o1.getValue();
				Object value2 = (o2 == null) ? null : o2.getValue();
				// Nulls sort before all values, so they fill the lowest quartile first.
				if (value1 == null && value2 == null)
					return 0;
				if (value1 == null)
					return -1;
				if (value2 == null)
					return 1;
				// BigDecimal compareTo ignores scale, so 2.0 and 2.00 sort as equal.
				return ((Comparable<Object>) value1).compareTo(value2);
			}
		});

		finalResultSet = new Integer[aaoDataSet.length];

		int numberOfRecords = aaoDataSet.length;
		float step = numberOfRecords / (float) 10;

		// divDisp grows by 4/n per row, and once it reaches 1 the quartile advances and 1 is taken
		// off. With n = 8 the rows get 1,1,2,2,3,3,4,4.
		float divStep = 4 / (float) numberOfRecords;
		float divDisp = 0;
		int quartile = 1;
		IndexedKeyValuePair resultPair = null;
		// Quartiles follow sorted position, not value, so equal values can fall on both sides of a
		// boundary. With n = 5 the step is 0.8 and the rows get 1,1,2,3,4. An empty data set skips
		// the loop.
		for (int i = 0; i < numberOfRecords; i++) {
			resultPair = deciles[i];
			// The test on 4 keeps quartile at most 4 however far divDisp accumulates.
			if (quartile == 4 || divDisp < 1) {
				// noop;
			} else {
				divDisp--;
				quartile++;
			}
			divDisp += divStep;
			finalResultSet[resultPair.getIndex()] = new Integer(quartile);
		}
	}

	@Override
	public Object applyAnalyticFunction(int recordNo, Object voDataItem) {
		return finalResultSet[recordNo];
	}

	/**
	 * Carries a value together with the record index it came from, so sorting by value does not
	 * lose where the result must be written back.
	 */
	private class IndexedKeyValuePair {
		int index;
		Object value;

		public IndexedKeyValuePair(int index, Object value) {
			this.index = index;
			this.value = value;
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
}
