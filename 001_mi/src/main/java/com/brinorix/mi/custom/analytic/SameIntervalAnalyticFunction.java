/*
 * Turns irregular time series into evenly spaced ones for OpenForecast models.
 * analyseAndCompleteDataSets sorts each data set by its "t" value and measures the gaps between
 * neighbours. It takes the smallest gap as the base step, sets periods per year on the observed
 * set from that step, and records how many zero-valued points each longer gap needs. Both sets are
 * then rebuilt with "t" renumbered 0, 1, 2 and the filler points inserted. A DataContext carries
 * this state between the steps, and truncateData and removeAddedDataValues trim the forecast set
 * using a model or the recorded fills.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.util.UtilArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public abstract class SameIntervalAnalyticFunction extends
		OpenForecastAnalyticalFunction {
	private static final String cvsId = "$Id: SameIntervalAnalyticFunction.java,v 1.3 2013/12/11 00:58:22 jsmith Exp $";

	protected static final Category log = Logger
			.getLogger(SameIntervalAnalyticFunction.class);
	
	// Time intervals in ms
	protected static final double HOUR_INTERVAL = 1000.0*60.0*60.0;
	protected static final double DAY_INTERVAL = 1000.0*60.0*60*24.0;
	protected static final double WEEK_INTERVAL = 1000.0*60.0*60.0*24.0*7.0;
	/**
	 * MONTH_INTERVAL is 30 days and QUARTER_INTERVAL 91 days in milliseconds; each limit in
	 * determinePeriodsPerYear is one of these times 1 plus the tolerance.
	 */
	protected static final double MONTH_INTERVAL = 2592000000.0;
	protected static final double QUARTER_INTERVAL = 7862400000.0;
	
	/**
	 * Working state for one run, with the sorted points, successive gaps, smallest gap and gap
	 * fills kept separately for the observed ("data") set and the set to forecast.
	 */
	protected class DataContext {
		/**
		 * Fraction of the base step by which an interval may exceed it and still count as one
		 * step; it also widens the period limits.
		 */
		double tolerancePercentage = 0.11;
		DataPoint[] dataPointList;
		DataPoint[] forecastPointList;
		
		ArrayList<Double> dataIntervals = new ArrayList<Double>();
		ArrayList<Double> forecastIntervals = new ArrayList<Double>();
		
		double dataMinimumInterval;
		double forecastMinimumInterval;
		
		DataSet dataDataSet;
		DataSet forecastDataSet;
		
		/**
		 * Keyed by the index of the point before a long gap; the value is the number of filler
		 * points to insert after that point.
		 */
		HashMap<Integer, Integer> dataGapFills = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> forecastGapFills = new HashMap<Integer, Integer>();
		
		/**
		 * Lists, maps and arrays go into new containers, so edits to one context's collections
		 * leave the other's alone, while the DataPoint elements stay shared references. A null
		 * source field leaves the clone's initialised empty collection, or null.
		 */
		public DataContext clone(){
			DataContext clone = new DataContext();
			clone.tolerancePercentage = this.tolerancePercentage;
			clone.dataMinimumInterval = this.dataMinimumInterval;
			clone.forecastMinimumInterval = this.forecastMinimumInterval;
			if (this.dataGapFills != null) {
				clone.dataGapFills = new HashMap<Integer, Integer>(this.dataGapFills);
			}
			if (this.forecastGapFills != null) {
				clone.forecastGapFills = new HashMap<Integer, Integer>(this.forecastGapFills);
			}
			if (this.dataIntervals != null) {
				clone.dataIntervals = new ArrayList<Double>(this.dataIntervals);
			}
			if (this.forecastIntervals != null) {
				clone.forecastIntervals = new ArrayList<Double>(this.forecastIntervals);
			}
			if (this.dataDataSet != null) {
				clone.dataDataSet = new DataSet(this.dataDataSet);
			}
			if (this.forecastDataSet != null) {
				clone.forecastDataSet = new DataSet(this.forecastDataSet);
			}
			if (this.dataPointList != null) {
				clone.dataPointList = new DataPoint[this.dataPointList.length];
				System.arraycopy(this.dataPointList, 0, clone.dataPointList, 0, this.dataPointList.length);
			}
			if (this.forecastPointList != null) {
				clone.forecastPointList = new DataPoint[this.forecastPointList.length];
				System.arraycopy(this.forecastPointList, 0, clone.forecastPointList, 0, this.forecastPointList.length);
			}
			return clone;
		}
	}
	
	@Override
	protected abstract DataSet getForecastTimeSeries(DataSet observed_data_set, DataSet future_data_set) ;
	
	/**
	 * Picks the first bucket whose widened limit exceeds the smallest gap; a 26-hour step is over
	 * 1.11 hours but under 26.64 hours, so it gives 365. With fewer than two points the minimum is
	 * Float.MAX_VALUE and the result is 1.
	 */
	protected void determinePeriodsPerYear(DataContext context) {
		// Figure out seasonality
		if (context.dataMinimumInterval < HOUR_INTERVAL*(1.0+context.tolerancePercentage)) {
			context.dataDataSet.setPeriodsPerYear(8760);
		} else if (context.dataMinimumInterval < DAY_INTERVAL*(1.0+context.tolerancePercentage)) {
			context.dataDataSet.setPeriodsPerYear(365);
		} else if (context.dataMinimumInterval < WEEK_INTERVAL*(1.0+context.tolerancePercentage)) {
			context.dataDataSet.setPeriodsPerYear(52);
		} else if (context.dataMinimumInterval < MONTH_INTERVAL*(1.0+context.tolerancePercentage)) {
			context.dataDataSet.setPeriodsPerYear(12);
		} else if (context.dataMinimumInterval < QUARTER_INTERVAL*(1.0+context.tolerancePercentage)) {
			context.dataDataSet.setPeriodsPerYear(4);
		} else {
			context.dataDataSet.setPeriodsPerYear(1);
		}
	}
	
	/**
	 * Rebuilds the forecast set in order, keeping points only up to the first one the model cannot
	 * forecast; that point and every later one are dropped.
	 */
	protected void truncateData(ForecastingModel model, DataContext context){
		DataPoint[] extended = context.forecastDataSet.toArray(new DataPoint[0]);
		context.forecastDataSet.clear();
		for (int i=0; i<extended.length; i++) {
			try {
				model.forecast(extended[i]);
				context.forecastDataSet.add(extended[i]);
			} catch (Exception e1) {
				e1.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * A position that is a key in forecastGapFills starts a skipped run as long as the stored
	 * count, so key 2 with count 3 drops positions 2, 3 and 4 and resumes at 5. Other positions
	 * are kept in order.
	 */
	protected void removeAddedDataValues(DataContext context) {
		DataPoint[] fcast = context.forecastDataSet.toArray(new DataPoint[0]);
		context.forecastDataSet.clear();
		for (int i=0; i<fcast.length; i++) {
			if (context.forecastGapFills.containsKey(i)) {
				i = i+context.forecastGapFills.get(i)-1;
			} else {
				context.forecastDataSet.add(fcast[i]);
			}
		}
	}

	/**
	 * The minimum interval must exist before the periods and gap checks, and the gaps before the
	 * rebuild. Both data sets in the context must be non-null.
	 */
	protected void analyseAndCompleteDataSets(DataContext context) {
		// Add additional data points to fill in the gaps of missing data
		context.dataPointList = orderPoints(context.dataDataSet);
		context.forecastPointList = orderPoints(context.forecastDataSet);
		
		context.dataMinimumInterval = findMinimumInterval(context.dataPointList, context.dataIntervals);
		context.forecastMinimumInterval = findMinimumInterval(context.forecastPointList, context.forecastIntervals);
		
		determinePeriodsPerYear(context);
		
		// A failed check is only logged; fills recorded before the failing interval stay in the
		// map and are still applied below.
		if (!determineGaps(context.tolerancePercentage, context.dataMinimumInterval, context.dataIntervals, context.dataGapFills)) {
			log.debug("Unable to determing even intervals in data dataset");
		}
		if (!determineGaps(context.tolerancePercentage, context.forecastMinimumInterval, context.forecastIntervals, context.forecastGapFills)) {
			log.debug("Unable to determing even intervals in forecast dataset");
		}
		
		// The rebuilt sets replace the originals' contents, so the original time values are gone
		// from here on.
		DataSet tmp = generateEvenIntervalDataSet(context.dataPointList, context.dataGapFills);
		context.dataDataSet.clear();
		context.dataDataSet.addAll(tmp);

		tmp = generateEvenIntervalDataSet(context.forecastPointList, context.forecastGapFills);
		context.forecastDataSet.clear();
		context.forecastDataSet.addAll(tmp);
	}
	
	protected DataPoint[] orderPoints(DataSet DS){
		DataPoint[] points = DS.toArray(new DataPoint[0]);
		
		UtilArray.sortArray(points, new Comparator<DataPoint>() {
			@Override
			public int compare(DataPoint dp1, DataPoint dp2) {
				return Double.compare(
						dp1.getIndependentValue("t"),
						dp2.getIndependentValue("t"));
			}
		});
		
		return points;
	}
	
	/**
	 * Clears intervals and refills it with the gap after each point, so entry i is the gap between
	 * points i and i+1. Fewer than two points leave the list empty and return Float.MAX_VALUE.
	 */
	protected double findMinimumInterval(DataPoint[] DP, ArrayList<Double> intervals){
		// Find the minimum interval
		double minimumInterval = Float.MAX_VALUE;
		intervals.clear();
		double last = 0.0;
			
		if (DP.length > 1) {
			last = DP[0].getIndependentValue("t");
				
			for (int i = 1; i < DP.length; i++) {
				double d = DP[i].getIndependentValue("t");
				double d2 = d-last;
				intervals.add(d2);
				log.debug("Intervals: " + last + " " + d + " " + d2);
				if (d-last < minimumInterval) {
					minimumInterval = d2;
				}
				last = d;
			}
		}
		return minimumInterval;
	}
	
	/**
	 * Returns false at the first interval that is neither near one step nor near a whole multiple
	 * of it, and fills already put stay in gapFills. Duplicate times give a zero minimum, and then
	 * the first interval fails, because dividing by zero yields NaN or infinity and the final
	 * comparison is false.
	 */
	protected boolean determineGaps(
			double tolerancePercentage, 
			double minimumInterval, 
			ArrayList<Double> intervals,
			HashMap<Integer, Integer> gapFills) 
	{
		boolean intervalsAcceptable = true;
		
		// With a one-hour step and 0.11 the allowance is 396000 ms, so a gap just under 1.11 hours
		// still counts as one step.
		double intervalTolerance = minimumInterval*tolerancePercentage;
		log.debug("Tolerance: " + intervalTolerance + " (" + minimumInterval + " * " + tolerancePercentage+" )");
	
		for (int i = 0; i < intervals.size() ; i++) {
			
			double d = intervals.get(i).doubleValue();
			if (d - minimumInterval < intervalTolerance) {
				// TODO: ensure that is evenly divisible by the minimum interval
			} else {
				log.debug("Difference " +i+ " is outside threshold!  " + (d-minimumInterval));
				// For example, at 3.2 × minimum the floor is 3 and the remainder 0.2 is under 3 ×
				// 0.11, so 2 missing points are recorded. At 3.5 the remainder 0.5 fails. Only the part above the
				// floor counts, so 2.95 × also fails, and the allowance grows with the multiple.
				double intervalDifference = d/minimumInterval;
				double intervalDifferenceFloor = Math.floor(intervalDifference);
				log.debug("Missed intevals: " + intervalDifferenceFloor + ", " + intervalDifference);
				if ((intervalDifference-intervalDifferenceFloor) < (intervalDifferenceFloor)*tolerancePercentage) {
					log.debug("Missed Intervals "+intervalDifferenceFloor+" is within threshold.");
					// k whole steps span k - 1 missing points between the two real ones.
					gapFills.put(i, (int)intervalDifferenceFloor - 1);
				} else {
					log.debug("Missed Intervals "+intervalDifference+" not within threshold");
					return false;
				}
			}
		}
		
		return intervalsAcceptable;
	}
	
	/**
	 * Generates a modified DataSet with even time interval values
	 * 
	 * @param DP the ordered data points
	 * @param gapFills number of zero-valued points to insert after each point index
	 * @return the data set with consecutive time values
	 */
	protected DataSet generateEvenIntervalDataSet(DataPoint[] DP, HashMap<Integer, Integer> gapFills) {
		// Generate the modified data set
		DataSet modifiedDS = new DataSet();
		// Counts every emitted point, real or filler, so the output "t" values run 0, 1, 2 with no
		// gaps.
		int t1 = 0;
		for (int i = 0; i < DP.length; i++) {
			double t = DP[i].getIndependentValue("t");
			
			Observation ob = new Observation(DP[i].getDependentValue());
			ob.setIndependentValue("t", t1++);
			modifiedDS.add(ob);
			
			// Fillers follow point i because gapFills key i names the gap between point i and
			// point i+1.
			if (gapFills.containsKey(i)) {
				int numMissingPoints = gapFills.get(i).intValue();
				for (int j = 0; j < numMissingPoints; j++) {
					Observation ob1 = new Observation(0.0);
					ob1.setIndependentValue("t", t1++);
					modifiedDS.add(ob1);
				}
			}
		}
		
		return modifiedDS;
	}

}
