/*
 * Computes a population standard deviation (squared deviations divided by N, not N - 1) over a
 * column's numeric values, either for all rows together or for each distinct value of a chosen
 * dimension column. preAnalyticFunction must run first: it groups the values, works out each
 * group's mean, variance and deviation, and keeps them in the map and fields.
 * applyAnalyticFunction then returns, for each row, the single overall result or the result of
 * that row's group.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

public class StandardDeviationAnalyticalFunction extends AnalyticalFunction{
	private static final String cvsId = "$Id: StandardDeviationAnalyticalFunction.java,v 1.6 2014/07/07 07:00:48 akelly Exp $";

	private static final Category log = Category.getInstance(StandardDeviationAnalyticalFunction.class);
	private BigDecimal standarddeviation = null;
	private boolean useDimensions = false;
	private Object[] dimensionalValues = null;
	private HashMap<String, DimensionInfomation> map = null;
	
	@Override
	public boolean acceptsNativeType(int typeToProcess) {
		return typeToProcess==1;
	}	
	
	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}
	@Override
	public String getColumnHeading(String columnName) {
		
		return UtilString.getResourceString("mi.text.analytic.function.standarddeviation", new Object[]{columnName});
	}
	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.standarddeviation.description");
	}
	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.standarddeviation.name");
	}
	@Override
	public int getReturnType() {
		return 1;
	}
	@Override
	public boolean hasDependentParameters(String key) {
		// Only GROUP drives other parameters, since whether DIMENSION is required depends on it.
		if("GROUP".equals(key))return true;
		return false;
	}
	@Override
	public boolean isParameterRequired(String key) {
		if("DIMENSION".equals(key)){
			String yes = (String) getParameterValue("GROUP");
			if("YES".equals(yes))return true;
			return false;
		}
		return true;
	}
	@Override
	protected void setupParameters() {
		UserInputParameters.Parameter useDown = new UserInputParameters.Parameter();
		useDown.setUniqueKey("GROUP");
		useDown.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.groupbydimension"));
		useDown.setDescription(UtilString.getResourceString("mi.text.analytic.function.groupbydimension.description"));
		useDown.setDataType(2);
		useDown.setDisplayType(7);
		useDown.addOption("YES", UtilString.getResourceString("mi.text.yes"));
		useDown.addOption("NO", UtilString.getResourceString("mi.text.no"));
		useDown.setDefaultValue("NO");
		addParameter(useDown);
		
		UserInputParameters.Parameter dimension = new UserInputParameters.Parameter();
		dimension.setUniqueKey("DIMENSION");
		dimension.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.dimensionalcolumn"));
		dimension.setDescription(UtilString.getResourceString("mi.text.analytic.function.dimensionalcolumn.description"));
		dimension.setDataType(100);
		dimension.setAcceptsFieldType(2, true);
		dimension.setDisplayType(2);
		dimension.setDefaultValue(new Integer(10));
		addParameter(dimension);
		
	}	
	@Override
	public void preAnalyticFunction(Object[] valueToProcess) {
		String yes = (String) getParameterValue("GROUP");
		if("YES".equals(yes)){
			useDimensions = true;
		}
		
		BigDecimal bigDecimal = Const.BDZERO;
		map = new HashMap<String, DimensionInfomation>();
		if (useDimensions) {
			// The DIMENSION value is read as an array indexed by row, parallel to valueToProcess.
			dimensionalValues = (Object[]) getParameterValue("DIMENSION");
		} else {
			// Without grouping, an array of nulls puts every number under the null key, so a
			// single group holds them all.
			dimensionalValues = new Object[valueToProcess.length];
		}

		DimensionInfomation di = null;
		for (int i=0; i<valueToProcess.length; i++) {
			Object o = valueToProcess[i];
			// Nulls and non-numeric values are skipped and do not count towards any group's N.
			if (o != null && o instanceof Number) {
				BigDecimal number;
				String s;
				// A null dimension value is grouped under the null key, which HashMap allows.
				if (dimensionalValues[i] == null) {
					s = null;
				} else {
					s = dimensionalValues[i].toString();
				}
				di = map.get(s);
				if (di == null) {
					di = new DimensionInfomation(s);
					map.put(s, di);
				}
				if (valueToProcess[i] instanceof BigDecimal) {
					number = (BigDecimal) valueToProcess[i];
				} else {
					// Other Number types pass through their string form, so a Double 0.1 becomes
					// exactly 0.1 rather than its binary expansion.
					number = new BigDecimal(valueToProcess[i].toString());
				}
				di.addValue(number);
			}
		}
		// Each group's mean must exist before its variance, which reads it, and the variance
		// before the deviation.
		for (Iterator<DimensionInfomation> iter = map.values().iterator();iter.hasNext();) {
			di= iter.next();
			di.calculateMean();
			di.calculateVariance();
			di.calculateStandardDeviation();
		}
		// After the loop di is the last group visited; without grouping there is at most one.
		if (!useDimensions) {
			// No numeric values at all leaves no group to take the result from
			standarddeviation = di == null ? null : di.getStandardDeviation();
		}
	}
	@Override
	public Object applyAnalyticFunction(int rowNumber, Object valueToProcess) {
		if (!useDimensions) {
			return standarddeviation;
		} else {
			// Rows find their group by the same string key used when grouping; a row whose key
			// never had a number gets null.
			Object dv = dimensionalValues[rowNumber];
			DimensionInfomation di = map.get(dv == null ? null : dv.toString());
			return di == null ? null : di.getStandardDeviation();
		}
	}
	
	private class DimensionInfomation {
		private String dimension = null;
		private BigDecimal mean = null;
		private BigDecimal variance = null;
		private BigDecimal standarddeviation = null;
		private BigDecimal total = Const.BDZERO;
		private ArrayList<BigDecimal> numbers = null;

		public DimensionInfomation(String dimension) {
			this.dimension = dimension;
			numbers = new ArrayList<BigDecimal>();
		}

		public void addValue(BigDecimal number) {
			total = total.add(number);
			numbers.add(number);
		}

		public void calculateMean() {
			// divide(n) is taken to DECIMAL128 precision; for example, 3 and 4 give a
			// total of 7 over 2 values, which yields 3.5.
			mean = total.divide(getN(), MathContext.DECIMAL128);
			log.debug("Mean: " + mean);
		}

		public void calculateVariance() {
			Iterator<BigDecimal> iter = numbers.iterator();
			BigDecimal variance = Const.BDZERO;
			BigDecimal valmeansquared = null;
			while (iter.hasNext()) {
				BigDecimal value = iter.next();
				log.debug("Value: " + value);
				valmeansquared = value.subtract(mean).pow(2);
				log.debug("Value-Mean ^2: " + valmeansquared);

				variance = variance.add(valmeansquared);
			}
			// Dividing by N gives the population variance: for 3 and 4 the squared deviations are
			// 0.25 each, their sum 0.5 over 2 gives 0.25, and the deviation below is 0.5.
			variance = variance.divide(getN(), MathContext.DECIMAL128);
			log.debug("Variance: " + variance);
			this.variance = variance;
		}

		public void calculateStandardDeviation() {
			// The square root is taken in double, so the result has only double precision, and new
			// BigDecimal(double) keeps the full binary expansion; the root of 2 gives a long digit
			// string rather than a rounded one.
			double n = variance.doubleValue();
			double stdev = Math.sqrt(n);
			BigDecimal big = new BigDecimal(stdev);
			standarddeviation = big;
			log.debug("Standard Deviation: " + big);
		}

		public BigDecimal getMean() {
			return mean;
		}

		public BigDecimal getVariance() {
			return variance;
		}

		public void setVariance(BigDecimal variance) {
			this.variance = variance;
		}

		/**
		 * Groups are created only as a number is added, so N is at least 1 and the divisions above
		 * never divide by zero.
		 */
		public BigDecimal getN() {
			return new BigDecimal(numbers.size());
		}

		public BigDecimal getTotal() {
			return total;
		}

		public BigDecimal getStandardDeviation() {
			return standarddeviation;
		}
	}
}
