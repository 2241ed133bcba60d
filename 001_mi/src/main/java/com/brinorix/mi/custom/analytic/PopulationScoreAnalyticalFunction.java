/*
 * Computes a population z-score for each numeric value in a column. preAnalyticFunction collects
 * the numbers and their mean, then sums squared deviations and divides by the count n rather than
 * n - 1, keeping mean and standarddeviation in fields. applyAnalyticFunction maps each item to
 * (value - mean) / standarddeviation, so preAnalyticFunction must run first on the same data set.
 * Nulls and non-Number entries are left out of the statistics.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public class PopulationScoreAnalyticalFunction extends AnalyticalFunction {

	private static final String cvsId = "$Id: PopulationScoreAnalyticalFunction.java,v 1.3 2009/05/05 01:25:32 devuser1 Exp $";
	private static final Category log = Category.getInstance(PopulationScoreAnalyticalFunction.class);

	/**
	 * Both stay null when the data set holds no numbers, which makes applyAnalyticFunction return
	 * null for every row.
	 */
	private BigDecimal standarddeviation = null;
	private BigDecimal mean = null;
	
	public PopulationScoreAnalyticalFunction() {
		
	}

	@Override
	public boolean acceptsNativeType(int datablockDataType) {
		return (datablockDataType == 1 ? true : false);
	}

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}

	@Override
	public String getColumnHeading(
			String asColumnHeadingString) {
		return UtilString.getResourceString("mi.text.analytic.function.score", new Object[] { asColumnHeadingString });
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.score.description");
	}

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.score.name");
	}

	@Override
	public int getReturnType() {
		return 1;
	}

	@Override
	public void preAnalyticFunction(Object[] aaoDataSet) {
		Object voObject = null;
		Object voNumber = null;
		BigDecimal meansum = Const.BDZERO;
		ArrayList al = new ArrayList();
		for (int i = 0; i < aaoDataSet.length; i++) {
			if (aaoDataSet[i] == null) {
				continue;
			}
			if (aaoDataSet[i] instanceof Number) {
				if (aaoDataSet[i] instanceof BigDecimal) {
					voNumber = aaoDataSet[i];
				} else {
					// The conversion goes through toString, so a Double 0.1 becomes exactly 0.1
					// rather than its binary expansion.
					voNumber = new BigDecimal(aaoDataSet[i].toString());
				}
				meansum = meansum.add((BigDecimal) voNumber);
				al.add(voNumber);
			}
		}

		BigDecimal alcount = new BigDecimal(al.size());
		if (al.size() == 0) {
			mean = null;
			standarddeviation = null;
			return;
		}
		// The quotient is taken to DECIMAL128 precision; for example, a sum of 7 over 3 values
		// gives a mean of 2.333...
		mean = meansum.divide(alcount, MathContext.DECIMAL128);

		// Calc variance
		Iterator i = al.iterator();
		BigDecimal variance = Const.BDZERO;
		while (i.hasNext()) {
			BigDecimal bd = (BigDecimal) i.next();
			variance = variance.add(bd.subtract(mean).pow(2));
		}
		variance = variance.divide(alcount, MathContext.DECIMAL128);

		// The square root is taken in double, so the deviation has only double precision even
		// though the variance was DECIMAL128. With values 1, 2, 3 the mean is 2, the variance 2/3
		// and the deviation about 0.8165.
		standarddeviation = new BigDecimal(Math.sqrt(variance.doubleValue()));
		
		log.debug("Variance: " + variance + " Standard Deviation: " + standarddeviation);
		
		// CleanUp
		al.clear();
		voNumber = null;
		al = null;
	}

	@Override
	public Object applyAnalyticFunction(int recordNo, Object voDataItem) {
		// When every value is equal the deviation is zero and the divide below would throw, so
		// such data yields null for every row instead. With the 1, 2, 3 example, the value 3 maps
		// to about 1.2247.
		if (voDataItem == null || standarddeviation == null || standarddeviation.signum() == 0) {
			return null;
		}
		// Other numbers are converted through their string form, as in preAnalyticFunction,
		// which must have run first to set mean and standarddeviation.
		BigDecimal bd = (voDataItem instanceof BigDecimal) ? (BigDecimal) voDataItem : new BigDecimal(voDataItem.toString());
		bd = bd.subtract(mean);
		// The quotient is taken to DECIMAL128 precision.
		bd = bd.divide(standarddeviation, MathContext.DECIMAL128);

		return bd;
	}

}
