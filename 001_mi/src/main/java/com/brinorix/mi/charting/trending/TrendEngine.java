/*
 * Builds trend, forecast, average and cumulative-percent overlays for a chart series, working in
 * place on the chart's own dataset. createForecast is the entry point. It turns a time-series,
 * category or XYZ dataset into an OpenForecast DataSet, then either fits a model or replaces the
 * values with a mean, median, mode or running percent, and writes the results back into the same
 * chart dataset with display properties and interval bounds. For time series, a TrendData map from
 * integer index to period travels alongside the DataSet; forecasting extends it and the write-back
 * uses it to turn indices into periods again. Where a model is chosen automatically, candidates
 * are compared by their sum of absolute errors (SAE) and the lowest wins.
 */
package com.brinorix.mi.charting.trending;

import com.brinorix.mi.charting.CustomTimeSeries;
import com.brinorix.mi.charting.trending.models.AbstractYfExponentialSmoothingModel;
import com.brinorix.mi.charting.trending.models.YfDoubleExponentialSmoothingModel;
import com.brinorix.mi.charting.trending.models.YfSimpleExponentialSmoothingModel;
import com.brinorix.mi.charting.trending.models.YfTripleExponentialSmoothingModel;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.util.CategoryDataSet;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ForecastTimeSeriesDataItem;
import com.brinorix.mi.util.SinglePointXYZDataSet;
import com.brinorix.mi.util.TimeSeriesDataSet;
import com.brinorix.mi.util.TrendableDataset;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.MovingAverageModel;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.log4j.Category;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYDataset;

public class TrendEngine {
	static Category LOG = Category.getInstance(TrendEngine.class.getName());
	
	/**
	 * Replaces each value with the running total as a percent of the grand total, so the last
	 * point becomes 100. Example: values 1 and 3 give a sum of 4, so the results are 25 and 100.
	 * If the values sum to zero, the divisions yield NaN or infinities.
	 */
	private static void toCumulativePercent(DataSet data) {
		double sum = 0;
		double cumulative = 0;
		
		Iterator i = data.iterator();
		while (i.hasNext()) {
			DataPoint point = (DataPoint)i.next();
			sum += point.getDependentValue();
		}
		
		// A second pass is needed because each share depends on the full sum, which is known only
		// after the first loop.
		i = data.iterator();
		while (i.hasNext()) {
			DataPoint point = (DataPoint)i.next();
			cumulative += point.getDependentValue()/sum;
			point.setDependentValue(cumulative*100);
		}	
	}
	
	/**
	 * Overwrites every point with the arithmetic mean, producing a flat line. createForecast calls
	 * this only when there are at least two points, so dataCount is never zero here.
	 */
	private static void setToMean(DataSet data) {
		double sum = 0;
		int dataCount = data.size();
		
		Iterator i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			sum += dataPoint.getDependentValue();
		}
		
		double mean = sum/(double)dataCount;
		
		i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			dataPoint.setDependentValue(mean);
		}
	}
	
	/**
	 * Overwrites every point with the median of the dependent values; sorting a separate array
	 * leaves the order of the points untouched.
	 */
	private static void setToMedian(DataSet data) {
		double[] dataArray = new double[data.size()];
		
		int t = 0;
		Iterator i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			dataArray[t++] = dataPoint.getDependentValue();
		}
		
		Arrays.sort(dataArray);
		
		double median;
		int length = dataArray.length;
		
		// For an even count the median is the average of the two middle values. Example: [5,1,3,2]
		// sorts to [1,2,3,5]; length 4 gives (3+2)/2 = 2.5.
		if (length % 2 == 0)
			median = (dataArray[length/2] + dataArray[(length/2) - 1]) / 2;
		else
			median = dataArray[length/2];
		
		i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			dataPoint.setDependentValue(median);
		}
	}
	
	/**
	 * Overwrites every point with the most frequent value. Because the test is strictly
	 * greater-than, a tie goes to the value that first reached the winning count. Example: 1,2,2,1
	 * gives a mode of 2, since 2 reaches a count of 2 before 1 does.
	 */
	private static void setToMode(DataSet data) {
		Map<Double, Integer> countMap = new TreeMap();
		double mode = 0;
		int modeCount = 0;
		
		Iterator i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			
			if (!countMap.containsKey(dataPoint.getDependentValue()))
				countMap.put(dataPoint.getDependentValue(), 0);
			
			int count = countMap.get(dataPoint.getDependentValue()) + 1;
			countMap.put(dataPoint.getDependentValue(), count);
			
			if (count > modeCount) {
				mode = dataPoint.getDependentValue();
				modeCount = count;
			}
		}
		
		i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			dataPoint.setDependentValue(mode);
		}
	}
	
	/**
	 * Runs the fitted model over the points, replacing each point's dependent value with the
	 * model's value for its independent values.
	 */
	private static void applyForecast(ForecastingModel bestModel, DataSet data) {
		bestModel.forecast(data);
	}
	
	/**
	 * Appends periodsForward placeholder observations after the last known index and then
	 * forecasts over the whole set, so fitted and future values come from one call. Each new point
	 * gets the next index and the next regular period, keeping the map and the DataSet aligned.
	 * Example: a last index of 11 (December) with 2 forward gives indices 12 and 13, mapped to
	 * January and February. With periodsForward 0 this only refits the existing points.
	 */
	private static void extendAndForecast(ForecastingModel bestModel, TrendData trendData, int periodsForward, String independentVariable) {
		Integer lastIndex = trendData.getPeriodsByIndex().lastEntry().getKey();
		RegularTimePeriod lastPeriod = trendData.getPeriodsByIndex().lastEntry().getValue(); 
		
		for (int i=0; i < periodsForward; i++) {
			lastIndex = lastIndex + 1;
			lastPeriod = lastPeriod.next();
			// The 0 is a placeholder that the forecast call overwrites.
			DataPoint nextPoint = new Observation(0);
			nextPoint.setIndependentValue(independentVariable, lastIndex);
			trendData.getPeriodsByIndex().put(lastIndex, lastPeriod);
			trendData.getDataSet().add(nextPoint);
		}
		
		bestModel.forecast(trendData.getDataSet());
	}
	
	/**
	 * Without a time variable only multiple linear regression is used. Otherwise linear and
	 * polynomial fits compete on SAE. Moving average joins them only when there are at most 200
	 * points, with a window of 4, or the point count when that is smaller.
	 */
	private static ForecastingModel getBestTrendModel(DataSet data) {
		if (data.getTimeVariable() == null) {
			ForecastingModel bestModel = new MultipleLinearRegressionModel();
			bestModel.init(data);
			
			return bestModel;
		}
		
		ForecastingModel bestModel = new MultipleLinearRegressionModel();
		bestModel.init(data);
		double bestScore = bestModel.getSAE();
		
		ForecastingModel polyModel = new PolynomialRegressionModel(data.getTimeVariable());
		polyModel.init(data);
		double newScore = polyModel.getSAE();
		if (newScore < bestScore) {
			bestModel = polyModel;
			bestScore = newScore;
		}
		
		if (data.size() > 200) {
			return bestModel;
		}
		
		int periods = 4;
		if (data.size() < 4)
			periods = data.size();
		
		ForecastingModel maModel = new MovingAverageModel(periods);
		maModel.init(data);
		newScore = maModel.getSAE();
		if (newScore < bestScore) {
			bestModel = maModel;
			bestScore = newScore;
		}
				
		return bestModel;
	}
	
	/**
	 * Simple exponential smoothing is the baseline, and above 1000 points it is returned at once.
	 * Double smoothing competes next. Triple (seasonal) smoothing competes only with at least 4
	 * periods per year and more than two whole years of data. The year count uses integer
	 * division, so monthly data needs 36 points: 36/12 = 3 passes, while 35/12 = 2 does not.
	 */
	private static ForecastingModel getBestForecastModel(DataSet data) {
		ForecastingModel bestModel = YfSimpleExponentialSmoothingModel.getBest(data);
		bestModel.init(data);
		double bestScore = bestModel.getSAE();
		
		if (data.size() > 1000) {
			return bestModel;
		}
			
		ForecastingModel doubleModel = YfDoubleExponentialSmoothingModel.getBest(data);
		doubleModel.init(data);
		double newScore = doubleModel.getSAE();
		if (newScore < bestScore) {
			bestModel = doubleModel;
			bestScore = newScore;
		}
		
		if (data.getPeriodsPerYear() >= 4 && data.size()/data.getPeriodsPerYear() > 2) {
			ForecastingModel tripleModel = YfTripleExponentialSmoothingModel.getBest(data);
			tripleModel.init(data);
			newScore = tripleModel.getSAE();
			if (newScore < bestScore) {
				bestModel = tripleModel;
				bestScore = newScore;
			}
		}
		
		return bestModel;
	}
	
	/**
	 * A null subtype delegates to the automatic pickers. Otherwise it builds the requested model,
	 * filling any alpha, beta, gamma or window the caller left unset. MEAN, MEDIAN and MODE yield
	 * null because createForecast handles them without a model.
	 */
	private static ForecastingModel createModel(
			ChartObject chartObject,
			String series,
			DataSet data,
			ChartTrendType chartTrendType,
			ChartTrendSubType trendSubType,
			TrendVariables trendVariables,
			int periodsPerYear) {
		ForecastingModel ret;
		
		if (trendSubType == null) {
			if (chartTrendType == ChartTrendType.FORECAST) {
				// forecast; get best forecast model
				return getBestForecastModel(data);
			} else {
				// (auto)trend; get best model
				return getBestTrendModel(data);
			}
		}
		
		// Without periods per year there is no seasonal length, so years is 0, which also forces
		// the fallback below.
		int years = periodsPerYear > 0 ? data.size()/periodsPerYear : 0;
		
		// explicit trend, forecast, or analysis
		if (trendSubType == ChartTrendSubType.TRIPLEEXPONENTIAL && (periodsPerYear == 1 || years < 2))
			trendSubType = ChartTrendSubType.DOUBLEEXPONENTIAL;
		
		switch (trendSubType) {
			case AUTOFORECAST: {
				if (chartTrendType == ChartTrendType.FORECAST) {
					ret = getBestForecastModel(data);
				} else {
					ret = getBestTrendModel(data);
				}
				break;
			}
			case MOVINGAVERAGE: {
				int periods = 4;
				// Automatic variables ignore a user-set window. The window is then capped at the
				// point count, so 3 points with a window of 4 use 3.
				if (!trendVariables.isAutoVariables() && trendVariables.getNumPeriods() != null)
					periods = trendVariables.getNumPeriods();
				
				if (periods > data.size())
					periods = data.size();
				
				ForecastingModel maModel = new MovingAverageModel(periods);
				maModel.init(data);
				ret = maModel;
				break;
			}
			case SIMPLEEXPONENTIAL: {
				ForecastingModel bestModel;
				if (trendVariables.isAutoVariables()) {
					bestModel = YfSimpleExponentialSmoothingModel.getBest(data);
				} else {
					// The best fit is computed even in manual mode so that any parameter the user
					// left null takes the optimised value.
					YfSimpleExponentialSmoothingModel best = YfSimpleExponentialSmoothingModel.getBest(data);
					double alpha = trendVariables.getAlpha() != null ? trendVariables.getAlpha() : best.getAlpha();
					bestModel = new YfSimpleExponentialSmoothingModel(alpha, data.getTimeVariable());
				}
				bestModel.init(data);
				ret = bestModel;
				break;
			}
			case DOUBLEEXPONENTIAL: {
				ForecastingModel bestModel;
				if (trendVariables.isAutoVariables()) {
					bestModel = YfDoubleExponentialSmoothingModel.getBest(data);
				} else {
					YfDoubleExponentialSmoothingModel best = YfDoubleExponentialSmoothingModel.getBest(data);
					double alpha = trendVariables.getAlpha() != null ? trendVariables.getAlpha() : best.getAlpha();
					double beta = trendVariables.getBeta() != null ? trendVariables.getBeta() : best.getBeta();
					bestModel = new YfDoubleExponentialSmoothingModel(alpha, beta, data.getTimeVariable());
				}
				bestModel.init(data);
				ret = bestModel;
				break;
			}
			case TRIPLEEXPONENTIAL: {
				ForecastingModel bestModel;
				if (trendVariables.isAutoVariables()) {
					bestModel = YfTripleExponentialSmoothingModel.getBest(data);
				} else {
					YfTripleExponentialSmoothingModel best = YfTripleExponentialSmoothingModel.getBest(data);
					double alpha = trendVariables.getAlpha() != null ? trendVariables.getAlpha() : best.getAlpha();
					double beta = trendVariables.getBeta() != null ? trendVariables.getBeta() : best.getBeta();
					double gamma = trendVariables.getGamma() != null ? trendVariables.getGamma() : best.getGamma();
					bestModel = new YfTripleExponentialSmoothingModel(alpha, beta, gamma, data.getTimeVariable());
				}
				bestModel.init(data);
				ret = bestModel;
				break;
			}
			case MULTIPLELINEAR: {
				MultipleLinearRegressionModel bestModel = new MultipleLinearRegressionModel();
				bestModel.init(data);
				ret = bestModel;	
				break;
			}
			case POLYNOMIAL: {
				
				PolynomialRegressionModel bestModel;
				// Automatic mode, a missing order or an order of 0 all use the library's default
				// order. The regression variable is the time variable when set, otherwise the
				// first independent variable.
				if (trendVariables.isAutoVariables() || trendVariables.getOrder() == null || trendVariables.getOrder() == 0) {
					if (data.getTimeVariable() != null) {
						bestModel = new PolynomialRegressionModel(data.getTimeVariable());
					} else {
						bestModel = new PolynomialRegressionModel(data.getIndependentVariables()[0]);
					}
				} else {
					if (data.getTimeVariable() != null) {
						bestModel = new PolynomialRegressionModel(data.getTimeVariable(), trendVariables.getOrder());
					} else {
						bestModel = new PolynomialRegressionModel(data.getIndependentVariables()[0], trendVariables.getOrder());
					}
				}
				bestModel.init(data);
				ret = bestModel;
				
				break;
			}
			
			case MEAN:
			case MEDIAN:
			case MODE:
			default: {
				ret = null;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns 0 for zero or one point, where a correlation is undefined. Otherwise it correlates X
	 * against Y for the given series.
	 */
	private static double pearsonCorrelation(XYDataset dataset, int series) {
		PearsonsCorrelation correlation = new PearsonsCorrelation();
		
		int count = dataset.getItemCount(series);
		
		if (count == 0 || count == 1)
			return 0.0;
		
		double[] x = new double[count];
		double[] y = new double[count];
		
		for (int i=0; i<count; i++) {
			x[i] = dataset.getXValue(series, i);
			y[i] = dataset.getYValue(series, i);
		}
		
		return correlation.correlation(x, y);
	}
	
	private static double spearmanCorrelation(XYDataset dataset, int series) {
		 SpearmansCorrelation correlation = new SpearmansCorrelation();
		
		int count = dataset.getItemCount(series);
		double[] x = new double[count];
		double[] y = new double[count];
		
		for (int i=0; i<count; i++) {
			x[i] = dataset.getXValue(series, i);
			y[i] = dataset.getYValue(series, i);
		}
		
		return correlation.correlation(x, y);
	}
	
	/**
	 * Fills NaN gaps by linear interpolation toward the next real value. If no later real value
	 * exists, the last value is carried forward. Before the first real value, lastVal is 0, so
	 * leading gaps ramp up from 0. Example: 2,NaN,NaN,8 gives count 3 at the first gap, so
	 * 2+(8-2)/3 = 4; the next gap uses 4+(8-4)/2 = 6.
	 */
	private static void interpolateMissing(DataSet data) {
		double lastVal = 0;
		double nextVal = 0;
		int count = 0;
		
		// The ArrayList gives indexed look-ahead; changes go through the same DataPoint objects
		// held by the DataSet.
		List<DataPoint> dataArray = new ArrayList(data);
		
		for (int i=0; i<dataArray.size(); i++) {
			DataPoint dataPoint = dataArray.get(i);
			
			if (Double.isNaN(dataPoint.getDependentValue())) {
				// If no later real value exists, the last value is carried forward.
				count = 1;
				nextVal = lastVal;
				for (int j=i; j<dataArray.size(); j++) {
					if (!Double.isNaN(dataArray.get(j).getDependentValue())) {
						count = (j+1-i);
						nextVal = dataArray.get(j).getDependentValue();
						break;
					}
				}
				
				double newVal = lastVal + (nextVal-lastVal)/count;
				dataPoint.setDependentValue(newVal);
				// Each filled value becomes the new base, so the next gap interpolates from it
				// rather than from the original value.
				lastVal = newVal;
			} else {
				lastVal = dataPoint.getDependentValue();
			}
		}
	}
	
	private static void treatMissingAsZero(DataSet data) {
		Iterator i = data.iterator();
		while (i.hasNext()) {
			DataPoint dataPoint = (DataPoint)i.next();
			if (Double.isNaN(dataPoint.getDependentValue()))
				dataPoint.setDependentValue(0);
		}
	}
	
	private static double[][] computePolynomialMatrix(XYDataset dataSet, DataSet data, int series, PolynomialRegressionModel model) {
		double coeff[];
		try {
			Field modCoeff = PolynomialRegressionModel.class.getDeclaredField("coefficient");
			modCoeff.setAccessible(true);
			coeff = (double[])modCoeff.get(model);
		} catch (Exception ex) {
			ex.printStackTrace();
			
			return (double[][])null;
		}
			
		Array2DRowRealMatrix matrixData = new Array2DRowRealMatrix(dataSet.getItemCount(series), coeff.length + 1);
		
		for (int i = 0; i < dataSet.getItemCount(series); i++) {
			for (int j = 0; j < matrixData.getColumnDimension(); j++) {
				matrixData.addToEntry(i, j, Math.pow(dataSet.getXValue(series, i), j));
			}
		}
		
		RealMatrix transposeMatrix = matrixData.transpose();
		RealMatrix productMatrix = transposeMatrix.multiply(matrixData);
		RealMatrix inverseMatrix = new LUDecomposition(productMatrix).getSolver().getInverse();
		
		for (int i = 0; i < dataSet.getItemCount(series); i++) {
			matrixData.getRowMatrix(i).transpose().multiply(inverseMatrix);
		}
		
		return (double[][])null;
	}
	
	/**
	 * Builds a confidence band around each fitted point of a regression. It expects source to hold
	 * the original values and dataSource the fitted ones, in the same order, with source at least
	 * as long. With two or fewer points it returns null, because the t distribution needs n-2 > 0
	 * degrees of freedom.
	 */
	private static double[][] computeConfidenceIntervals(DataSet source, DataSet dataSource, TrendVariables trendVars ) {
		String indepVar = source.getIndependentVariables()[0];
		
		int n = dataSource.size();
		
		if (n <= 2)
			return (double[][])null;
		
		double[][] intervals = new double[n][];
		
		// Converts the interval range into a two-sided t quantile. Example: a range of 0.95 gives
		// a significance of 0.05 and a probability of 0.975.
		double significance = 1.0-(trendVars.getIntervalRange());
		double prob = 1.0-(significance/2.0);
		
		TDistribution tDistribution = new TDistribution(n-2);
		double confInterval = tDistribution.inverseCumulativeProbability(prob);
		
		double RSquaredSum = 0;
		double mean = 0;
		
		double[] dependValues = new double[n];
		
		int count = 0;
		double[] independValues = new double[source.size()];
		double[] originDependValues = new double[source.size()];
		   
		for (Iterator i = source.iterator(); i.hasNext();) {
		    DataPoint dp = (DataPoint) i.next();
		    
		    Observation o = (Observation)dp;
		    independValues[count] = o.getIndependentValue(indepVar);
		    originDependValues[count] = o.getDependentValue();
		    
		    count++;
		}			
		
		count = 0;
		for (Iterator i = dataSource.iterator(); i.hasNext();) {
			DataPoint dp = (DataPoint) i.next();
			
			double originDependValue = originDependValues[count];
			double gapFromLine = originDependValue-dp.getDependentValue();
			gapFromLine = Math.pow(gapFromLine, 2);
			double indepValue = independValues[count];
			
			RSquaredSum += gapFromLine;
			mean += indepValue;
			dependValues[count++] = indepValue;
		}
		
		// This is the residual standard error: the square root of the summed squared residuals
		// over n-2.
		RSquaredSum = Math.sqrt(RSquaredSum/(double)(n-2));
		mean /= (double)n;
		
		StandardDeviation sd = new StandardDeviation();
		double std = sd.evaluate(dependValues);
		
		count = 0;
		for (Iterator i = dataSource.iterator(); i.hasNext();) {
		    DataPoint dp = (DataPoint) i.next();
		    
		    double estima = ((Observation)dp).getDependentValue();
		    
		    // The half-width is t·s·sqrt(1/(n-1) + (x-mean)²/((n-1)·sd²)), where sd is the sample
		    // standard deviation of the independent values collected above. The band therefore
		    // widens as x moves away from its mean.
		    double cVal = confInterval*RSquaredSum*Math.sqrt(1.0/(n-1.0) + Math.pow(independValues[count]-mean, 2)/((n-1)*Math.pow(std, 2)));
		    
		    intervals[count] = new double[2];
		    intervals[count][0] = estima-cVal;
		    intervals[count][1] = estima+cVal;
		    
		    count++;
		}

		return intervals;
	}
	
	/**
	 * Drives the whole pipeline: it resolves the trend type and subtype from the analytic field,
	 * converts the dataset, computes values, and writes them back. The dataset passed in is
	 * modified in place, and for combined time series its series are replaced by a single averaged
	 * one. Fewer than two usable points cause an early return with nothing changed.
	 */
	public static void createForecast(
			Dataset sob, 
			ChartObject chartObject,
			int serial,
			String series,
			String periodsPerYear,
			TrendVariables trendVariables,
			String variableName,
			String combinedSeriesName) {
		ChartAnalyticFieldBean analyticField = chartObject.getAnalyticField(series);
		ChartTrendType chartTrendType = ChartTrendType.valueOf(analyticField.getFunctionType());

		ChartTrendSubType trendSubType;
		ForecastingModel bestModel = null;
		TrendData trendData = null;
		TrendDisplayProperties props = null;
		DataSet dataSet = null;
		String equation = null;
		double[][] intervals = (double[][])null;
		
		// With no explicit subtype, forecasts and trends pick their model automatically and
		// anything else defaults to the mean.
		if (analyticField.getTrendType() != null) {
			trendSubType = ChartTrendSubType.valueOf(analyticField.getTrendType());
		} else {
			if (chartTrendType == ChartTrendType.FORECAST || chartTrendType == ChartTrendType.TREND) {
				trendSubType = ChartTrendSubType.AUTOFORECAST;
			} else {
				trendSubType = ChartTrendSubType.MEAN;
			}
		}
		
		// Subtypes that need consistent intervals make the time-series conversion keep every
		// period, marking gaps as NaN and filling them, rather than skipping them.
		boolean trouble = trendSubType != null ? trendSubType.requiresConsistentIntervals : false;
		
		// timeseries case
		if (sob instanceof TimeSeriesCollection) {
			trendData = timeSeriesToData((TimeSeriesCollection)sob, serial, periodsPerYear, trouble, trendVariables, variableName, combinedSeriesName);
			dataSet = trendData.getDataSet();
		} else if (sob instanceof CategoryDataSet) {
			dataSet = categoryToDataSet((CategoryDataSet)sob, serial, trendVariables);
		} else if (sob instanceof SinglePointXYZDataSet) {
			dataSet = xyzToDataSet((SinglePointXYZDataSet)sob, serial, trendVariables, variableName);
		}
		
		if (dataSet.size() < 2)
			return;
		
		switch (chartTrendType) {
			case AVERAGE: {
				if (trendSubType == null || trendSubType == ChartTrendSubType.MEAN) {
					setToMean(dataSet);
				} else if (trendSubType == ChartTrendSubType.MEDIAN) {
					setToMedian(dataSet);
				} else if (trendSubType == ChartTrendSubType.MODE) {
					setToMode(dataSet);
				}
				break;
			}
			case FORECAST: {
				bestModel = createModel(chartObject, series, dataSet, chartTrendType, trendSubType,
						trendVariables, periodsPerYear(periodsPerYear));
				
				if (trendData != null) {
					int forwardCount;
					
					// With no explicit horizon, the default is one year of periods. It becomes
					// half the point count when periods per year is unknown or under two years
					// exist, and 2 for yearly data. The ==0 test comes first so the division is
					// never by zero. Example: 18 monthly points give 18/12 = 1 < 2, so 9 periods
					// are forecast.
					if (trendVariables.getPeriodsForward() == null) {
						forwardCount = dataSet.getPeriodsPerYear();
						
						if (dataSet.getPeriodsPerYear() == 0 || ((dataSet.size()/dataSet.getPeriodsPerYear()) < 2)) {
							forwardCount = dataSet.size()/2;
						}
						if (dataSet.getPeriodsPerYear() == 1) {
							forwardCount = 2;
						}
						
						extendAndForecast(bestModel, trendData, forwardCount, variableName);
						if (bestModel instanceof AbstractYfExponentialSmoothingModel && trendVariables.isShowPredictionIntervals()) {
							intervals = ((AbstractYfExponentialSmoothingModel)bestModel).getPredictionIntervals(forwardCount, 30000, trendVariables.getIntervalRange());
						}
					} else {
						forwardCount = trendVariables.getPeriodsForward();

						extendAndForecast(bestModel, trendData, forwardCount, variableName);
						if (bestModel instanceof AbstractYfExponentialSmoothingModel && trendVariables.isShowPredictionIntervals()) {
							intervals = ((AbstractYfExponentialSmoothingModel)bestModel).getPredictionIntervals(trendVariables.getPeriodsForward(), 30000, trendVariables.getIntervalRange());
						}
					}
				} else {
					applyForecast(bestModel, dataSet);
				}
				
				boolean useTripleEquation = false;
				
				// createModel may have downgraded a triple request to double smoothing; this flag
				// lets the formatter still show the equation in triple form.
				if (bestModel instanceof YfDoubleExponentialSmoothingModel && trendSubType == ChartTrendSubType.TRIPLEEXPONENTIAL) {
					useTripleEquation = true;
				}
				
				TrendEquationFormatter pluginFormatter = new TrendEquationFormatter(bestModel, new DecimalFormat(), useTripleEquation);
				equation = pluginFormatter.getEquation();
				
				String ourSeriesName;
				
				// A single-series chart needs no series label in the trend properties.
				if (((XYDataset)sob).getSeriesCount() == 1) {
					ourSeriesName = null;
				} else {
					ourSeriesName = ((XYDataset)sob).getSeriesKey(serial).toString();
				}
				
				double lastForecastDiff = (sob instanceof TimeSeriesDataSet && trendData != null) ? getLastForecastDifference((TimeSeriesDataSet)sob, trendData, serial, trendVariables, periodsPerYear, bestModel instanceof YfTripleExponentialSmoothingModel) : 0;
				
				props = new TrendDisplayProperties(variableName, combinedSeriesName, ourSeriesName, pluginFormatter.getEquation(),
						((XYDataset)sob).getItemCount(serial), bestModel.getMSE(),
						bestModel.getAIC(), bestModel.getSAE(), lastForecastDiff,
						bestModel.getMAPE(), chartTrendType);
				break;
			}
			case TREND: {
				bestModel = createModel(chartObject, series, dataSet, chartTrendType, trendSubType,
						trendVariables, periodsPerYear(periodsPerYear));
				
				// The pre-forecast copy is taken before the forecast overwrites dependent values,
				// for use as the original values in the confidence-interval calculation.
				DataSet tweenData = copyDataSet(dataSet);
				if (trendData != null) {
					// Zero periods forward refits the existing time points without extending them.
					extendAndForecast(bestModel, trendData, 0, variableName);
				} else {
					applyForecast(bestModel, dataSet);
				}
				
				TrendEquationFormatter pluginFormatter = new TrendEquationFormatter(bestModel, new DecimalFormat(), false);
				equation = pluginFormatter.getEquation();
				
				String ourSeriesName;
				
				if (((XYDataset)sob).getSeriesCount() == 1) {
					ourSeriesName = null;
				} else {
					ourSeriesName = ((XYDataset)sob).getSeriesKey(serial).toString();
				}
				// When series are combined, the time-series path has collapsed the collection to
				// one series at index 0, so counts and correlation are read there. In the slot
				// where forecasts pass the last-forecast difference, trends pass the Pearson
				// correlation.
				if (trendVariables.isCombineSeries()) {
					props = new TrendDisplayProperties(variableName, combinedSeriesName, ourSeriesName, pluginFormatter.getEquation(),
							((XYDataset)sob).getItemCount(0), bestModel.getMSE(),
							bestModel.getAIC(), bestModel.getSAE(), pearsonCorrelation((XYDataset)sob, 0),
							bestModel.getMAPE(), chartTrendType);
				} else {
					props = new TrendDisplayProperties(variableName, combinedSeriesName, ourSeriesName, pluginFormatter.getEquation(),
							((XYDataset)sob).getItemCount(serial), bestModel.getMSE(),
							bestModel.getAIC(), bestModel.getSAE(), pearsonCorrelation((XYDataset)sob, serial),
							bestModel.getMAPE(), chartTrendType);
				}
				
				if (bestModel instanceof MultipleLinearRegressionModel && trendVariables.isShowConfidenceIntervals()) {
					intervals = computeConfidenceIntervals(tweenData, dataSet, trendVariables); 
				} else if (bestModel instanceof PolynomialRegressionModel) {
				}
				
				break;
			}
			case ACCUMULATION: {
				toCumulativePercent(dataSet);
				break;
			}
		}
		
		boolean continuePastCurrent = false;
		
		// For forecasts that continue from the real data, the write-back keeps only points after
		// the last real period instead of replacing the series with fitted values.
		if (chartTrendType == ChartTrendType.FORECAST && trendVariables.isContinueReal()) {
			continuePastCurrent = true;
		}

		if (sob instanceof TimeSeriesDataSet) {
			applyToTimeSeries(trendData, (TimeSeriesDataSet)sob, serial, equation, continuePastCurrent, props, variableName, combinedSeriesName, intervals, chartTrendType, trendVariables);
		} else if (sob instanceof CategoryDataSet) {
			applyToCategory(dataSet, (CategoryDataSet)sob, serial, chartTrendType, trendVariables, combinedSeriesName);
		} else if (sob instanceof SinglePointXYZDataSet) {
			applyToSinglePoint(dataSet, (SinglePointXYZDataSet)sob, serial, equation, trendVariables, props, variableName, combinedSeriesName, intervals, chartTrendType);
		}
	}
	
	/**
	 * Produces one observation per column, summing all rows when series are combined or just the
	 * chosen row otherwise. Null cells are skipped. Example: rows with 2 and null in a column give
	 * 2. No independent variable is set, so models see only position order.
	 */
	private static DataSet categoryToDataSet(CategoryDataSet dataSet, int serial, TrendVariables trendVars) {
		DataSet data = new DataSet();
		int[] seriesToSum;
		
		if (trendVars.isCombineSeries()) {
			seriesToSum = new int[dataSet.getRowCount()];
			for (int i=0; i<dataSet.getRowCount(); i++)
				seriesToSum[i] = i;
		} else {
			seriesToSum = new int[] { serial };
		}
		
		for (int i=0; i<dataSet.getColumnCount(); i++) {
			Number val = 0;
			for (int series : seriesToSum) {
				if (dataSet.getValue(series, i) != null) {
					val = val.doubleValue() + dataSet.getValue(series, i).doubleValue();
				}
			}
			data.add(new Observation(val.doubleValue()));
		}
		
		return data;
	}
	
	/**
	 * Collapses points that share an X into their mean Y; the TreeMap leaves the result sorted by
	 * ascending X. Example: (1,2),(1,4),(2,5) become (1,3),(2,5). Flipped orientation swaps X and
	 * Y before grouping.
	 */
	private static DataSet xyzToDataSet(SinglePointXYZDataSet dataSet, int serial, TrendVariables trendVars, String variableName) {
		DataSet data = new DataSet();
		int[] seriesToSum;
		
		if (trendVars.isCombineSeries()) {
			seriesToSum = new int[dataSet.getSeriesCount()];
			for (int i=0; i<dataSet.getSeriesCount(); i++)
				seriesToSum[i] = i;
		} else {
			seriesToSum = new int[] { serial };
		}
		
		Map<Double, Double> averagingMap = new TreeMap();
		Map<Double, Integer> countMap = new TreeMap();
		
		for (Integer s : seriesToSum) {
			for (int i=0; i<dataSet.getItemCount(s); i++) {
				double xVal = trendVars.isFlippedOrientation() ? dataSet.getYValue(s, i) : dataSet.getXValue(s, i);
				double yVal = trendVars.isFlippedOrientation() ? dataSet.getXValue(s, i) : dataSet.getYValue(s, i);
				
				if (averagingMap.get(xVal) == null) {
					averagingMap.put(xVal, 0D);
					countMap.put(xVal, 0);
				}
					
				averagingMap.put(xVal, averagingMap.get(xVal) + yVal);
				countMap.put(xVal, countMap.get(xVal) + 1);
			}
		}
		
		for (Number key : averagingMap.keySet()) {
			Observation ob = new Observation(averagingMap.get(key)/countMap.get(key));
			ob.setIndependentValue(variableName, key.doubleValue());
			data.add(ob);
		}
		
		return data;
	}
	
	/**
	 * Walks every regular period from the series' first to its last and records each index in
	 * periodsByIndex, gaps included. The gap-inclusive index keeps the independent value tied to
	 * time rather than to item position. Example: monthly data for January and March maps February
	 * to index 1. Without bestPractices it produces observations at 0 and 2 only; with it,
	 * February becomes NaN and is then filled. An empty series returns an empty DataSet, which
	 * createForecast rejects.
	 */
	private static TrendData timeSeriesToData(TimeSeriesCollection plugin, int serial, String periodsPerYear, boolean bestPractices, 
			TrendVariables trendVars, String variableName, String combinedSeriesName) {
		TimeSeries series;
		
		if (trendVars.isCombineSeries()) {
			// Combining replaces the collection's series with one averaged series, so index 0 is
			// the only series afterwards.
			aggregateSeries(plugin, combinedSeriesName);
			series = plugin.getSeries(0);
		} else {
			series = plugin.getSeries(serial);
		}
		
		TrendData ret = new TrendData();
		
		if (series.getItemCount() == 0)
			return ret;
		
		ret.getDataSet().setTimeVariable(variableName);
		
		int count = 0;
		RegularTimePeriod time = series.getTimePeriod(0);
		
		while (time.getFirstMillisecond() <= series.getTimePeriod(series.getItemCount()-1).getFirstMillisecond()) {
			ret.getPeriodsByIndex().put(count, time);
			TimeSeriesDataItem dataItem = series.getDataItem(time);
			
			if (dataItem == null && !bestPractices) {
				time = time.next();
				count++;
				continue;
			}
			
			double val;
			
			if (dataItem != null && dataItem.getValue() != null) {
				val = dataItem.getValue().doubleValue();
			} else {
				val = Double.NaN;
			}
			
			Observation newObservation = new Observation(val);
			newObservation.setIndependentValue(variableName, count);
			
			ret.getDataSet().add(newObservation);
			
			time = time.next();
			count++;
		}
		
		// Missing values are either zeroed or interpolated before any model sees them, since NaN
		// would break the fits.
		if (bestPractices) {
			if ("TREATASZERO".equals(trendVars.getMissingValueStrategy()))
				treatMissingAsZero(ret.getDataSet());
			else
				interpolateMissing(ret.getDataSet());
		}
		
		ret.getDataSet().setPeriodsPerYear(periodsPerYear(periodsPerYear));
		
		return ret;
	}
	
	/**
	 * Averages, rather than sums, the non-null values of all series per period. The collection
	 * then holds only the resulting series, named summaryName. Example: one series with January=2
	 * and another with January=4 give January=3. Periods are added in the order they were first
	 * seen across the series.
	 */
	private static void aggregateSeries(TimeSeriesCollection plugin, String summaryName) {
		LinkedHashMap<RegularTimePeriod, Double> combinedMap = new LinkedHashMap();
		LinkedHashMap<RegularTimePeriod, Integer> combinedCountMap = new LinkedHashMap();
		
		for (int i=0; i<plugin.getSeriesCount(); i++) {
			TimeSeries ts = plugin.getSeries(i);
			for (int j=0; j<ts.getItemCount(); j++) {
				TimeSeriesDataItem item = ts.getDataItem(j);
				if (item.getValue() == null)
					continue;
				RegularTimePeriod period = item.getPeriod();
				double value = 0;
				int count = 0;
				
				if (combinedMap.get(period) == null) {
					combinedMap.put(period, 0d);
				} else {
					value = combinedMap.get(period);
				}
				
				if (combinedCountMap.get(period) == null) {
					combinedCountMap.put(period, 0);
				} else {
					count = combinedCountMap.get(period);
				}
				
				combinedMap.put(period, value + item.getValue().doubleValue());
				combinedCountMap.put(period, count+1);
			}
		}
		
		plugin.removeAllSeries();
		TimeSeries summarySeries = new CustomTimeSeries(summaryName, "");
		
		for (RegularTimePeriod period : combinedMap.keySet()) {
			summarySeries.add(period, combinedMap.get(period)/combinedCountMap.get(period));
		}
		
		plugin.addSeries(summarySeries);
	}
	
	/**
	 * Maps a period label to an approximate count per year, using 365-day years and 52 weeks. Null
	 * or unrecognised labels give 0, which callers treat as having no seasonal length.
	 */
	private static int periodsPerYear(String label) {
		if ("DAY".equals(label))
			return 365;
		if ("SECOND".equals(label))
			return 60*60*24*365;
		if ("MINUTE".equals(label))
			return 60*24*365;
		if ("HOUR".equals(label))
			return 24*365;
		if ("WEEK".equals(label))
			return 52;
		if ("MONTH".equals(label))
			return 12;
		if ("QUARTER".equals(label))
			return 4;
		if ("YEAR".equals(label))
			return 1;
		
		return 0;
	}
	
	/**
	 * Returns the last value in the extended DataSet, the furthest forecast, minus the last real
	 * value, with null treated as 0. For triple smoothing the real value is taken periodsPerYear
	 * minus periodsForward items earlier. Example: monthly data with 3 periods forward shifts back
	 * 9 items. With no explicit horizon there is no shift.
	 */
	private static double getLastForecastDifference(TimeSeriesDataSet plugin, TrendData data,
			int serial, TrendVariables trendVars, String periodsPerYear, boolean triple) {
		TimeSeries series;
		
		if (trendVars.isCombineSeries()) {
			series = plugin.getSeries(0);
		} else {
			series = plugin.getSeries(serial);
		}
		
		double lastForecast = 0;
		for (Iterator i = data.getDataSet().iterator(); i.hasNext();) {
		    DataPoint dp = (DataPoint) i.next();
		    lastForecast = ((Observation)dp).getDependentValue();
		}
		
		Number lastReal = series.getValue(series.getItemCount()-1);
		if (triple) {
			int periodsYear = periodsPerYear(periodsPerYear);
			int diff = 0;
			
			if (trendVars.getPeriodsForward() != null) {
				diff = periodsYear-trendVars.getPeriodsForward();
			}
			
			lastReal = series.getValue(series.getItemCount()-1-diff);
		}
		
		if (lastReal == null)
			lastReal = 0;
		
		return lastForecast-lastReal.doubleValue();
	}
	
	/**
	 * Rewrites the target series from the trend data, converting each integer independent value
	 * back to its period through periodsByIndex. Interval rows are consumed in order only for the
	 * points that receive them. Row 0 must therefore match the first forecast period for
	 * forecasts, or the first point for trends. Trend properties and type are attached afterwards
	 * when the dataset supports them.
	 */
	private static void applyToTimeSeries(TrendData trendData, TimeSeriesDataSet oData, int serial, String equation, boolean repairClasses, TrendDisplayProperties props, String indepVar,
			String combinedSeriesName, double[][] intervals, ChartTrendType trendType, TrendVariables trendVars) {
		TimeSeries series;
		
		if (trendVars.isCombineSeries()) {
			series = oData.getSeries(0);
		} else {
			series = oData.getSeries(serial);
		}
		
		// Long.MAX_VALUE for an empty series means no point counts as past the real data.
		long maxTime = Long.MAX_VALUE;
		if (series.getItemCount() > 0)
			maxTime = series.getDataItem(series.getItemCount()-1).getPeriod().getLastMillisecond();
		
		int count = 0;
		// Continue-real mode deletes the existing items and adds only points whose period starts
		// after the last real period, so the forecast is appended from there.
		if (repairClasses) {
			RegularTimePeriod lastPeriod = series.getTimePeriod(series.getItemCount()-1);
			series.delete(0, series.getItemCount()-1);
			for (Iterator i = trendData.getDataSet().iterator(); i.hasNext();) {
			    DataPoint dp = (DataPoint) i.next();
			    
			    double indepVal = dp.getIndependentValue(indepVar);
			    RegularTimePeriod curPeriod = trendData.getPeriodsByIndex().get((int)indepVal);
			    double dependVal = dp.getDependentValue();
			    
			    if (curPeriod.getFirstMillisecond() > lastPeriod.getFirstMillisecond()) {
			    	double lowerVal = intervals != null ? intervals[count][0] : dependVal;
			    	double upperVal = intervals != null ? intervals[count][1] : dependVal;
			    	
			    	series.add(new ForecastTimeSeriesDataItem(curPeriod, dependVal, null, lowerVal, upperVal));
				    count++;
			    }
			}
		} else {
			series.clear();
		
			for (Iterator i = trendData.getDataSet().iterator(); i.hasNext();) {
			    DataPoint dp = (DataPoint) i.next();
			    
			    double indepVal = dp.getIndependentValue(indepVar);
			    RegularTimePeriod curPeriod = trendData.getPeriodsByIndex().get((int)indepVal);
			    double dependVal = dp.getDependentValue();
			    
			    double lowerVal = dependVal;
			    double upperVal = dependVal;
			    
			    // forecasts only get intervals past the last real period
			    if (trendType == ChartTrendType.FORECAST) {
				    if (curPeriod.getFirstMillisecond() > maxTime) {
				    	lowerVal = intervals != null ? intervals[count][0] : dependVal;
				    	upperVal = intervals != null ? intervals[count][1] : dependVal;
				    	count++;
				    }
			    } else {
			    	lowerVal = intervals != null ? intervals[count][0] : dependVal;
			    	upperVal = intervals != null ? intervals[count][1] : dependVal;
			    	count++;
			    }
			    
			    series.add(new ForecastTimeSeriesDataItem(curPeriod, dependVal, null, lowerVal, upperVal));
			}
		}
		
		if (oData instanceof TrendableDataset) {
			((TrendableDataset)oData).setTrendProperties(serial, props);
			((TrendableDataset)oData).setTrendType(serial, trendType);
		}
	}
	
	/**
	 * Writes each value into the next column by position, matching the column order
	 * categoryToDataSet read. With combined series the values go to the row keyed by the combined
	 * series name.
	 */
	private static void applyToCategory(DataSet trendData, CategoryDataSet oData, int serial, ChartTrendType trendType, TrendVariables trendVars,
			String combinedSeriesName) {
		Comparable seriesName;
		
		if (trendVars.isCombineSeries()) {
			seriesName = combinedSeriesName;
		} else {
			seriesName = oData.getRowKey(serial);
		}
		
		int count = 0;
		
		for (Iterator i = trendData.iterator(); i.hasNext();) {
		    DataPoint dp = (DataPoint) i.next();
		    
		    double depVal = dp.getDependentValue();
		    
		    oData.setValue(depVal, seriesName, oData.getColumnKey(count));
		
		    count++;
		}
		
		if (oData instanceof TrendableDataset) {
			((TrendableDataset)oData).setTrendType(serial, trendType);
		}
	}
	
	/**
	 * Clears the target series, or every series when combined, before adding the new points; the
	 * key is read first so it survives the clear. Flipped orientation swaps the values back so
	 * points plot in the original axes. The low and high bounds are the value minus and plus xInt,
	 * which stays 0 here, so both equal the value.
	 */
	private static void applyToSinglePoint(DataSet trendData, SinglePointXYZDataSet oData, int serial, String equation, TrendVariables trendVars, TrendDisplayProperties props,
			String indepVar, String combinedSeriesName, double[][] intervals, ChartTrendType trendType) {
		Comparable seriesKey = oData.getSeriesKey(serial);
		
		if (trendVars.isCombineSeries()) {
			for (int i=0; i < oData.getSeriesCount(); i++) {
				oData.clear(i);
			}
		} else {
			oData.clear(serial);
		}
		
		double xInt = 0;
		
		for (Iterator i = trendData.iterator(); i.hasNext();) {
		    DataPoint dp = (DataPoint) i.next();
		    
		    double indepVal;
		    double dependVal;
		    
		    if (trendVars.isFlippedOrientation()) {
			    indepVal = dp.getDependentValue();
			    dependVal = dp.getIndependentValue(indepVar);
		    } else {
		    	indepVal = dp.getIndependentValue(indepVar);
			    dependVal = dp.getDependentValue();
		    }
		    
		    oData.addValue(seriesKey, indepVal, dependVal, 1, indepVal, indepVal, dependVal-xInt, dependVal+xInt, null, equation);
		}
		
		if (oData instanceof TrendableDataset) {
			((TrendableDataset)oData).setTrendProperties(serial, props);
			((TrendableDataset)oData).setTrendType(serial, trendType);
		}
	}
	
	/**
	 * Builds a new DataSet holding the same points as the original, via addAll.
	 */
	private static DataSet copyDataSet(DataSet original) {
		DataSet ret = new DataSet();
		ret.addAll(original);
		
		return ret;
	}
	
}
