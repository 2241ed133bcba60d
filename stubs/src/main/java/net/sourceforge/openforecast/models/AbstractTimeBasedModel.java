// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

/**
 * Base of the models that work on a series of values at equal time steps. init orders the
 * observations by the time variable (the model's own, else the data set's, else the only
 * independent variable; with none, the order of the points in the set), takes the smallest gap
 * between two times as the time step, fills missing steps by linear interpolation and lets the
 * subclass fit the series. The value of a period inside the series is the model's one-step-ahead
 * value for it; a later period is forecast from the end of the series.
 */
public abstract class AbstractTimeBasedModel extends AbstractForecastingModel {
	private String timeVariable;
	private String usedTimeVariable;
	private double firstTime = 0;
	private double timeInterval = 1;
	private double[] observed;
	private double[] fitted;

	protected AbstractTimeBasedModel() {
	}

	protected AbstractTimeBasedModel(String timeVariable) {
		this.timeVariable = timeVariable;
	}

	/**
	 * The smallest number of periods the model can be fitted to.
	 */
	protected abstract int getRequiredObservations();

	/**
	 * The number of leading periods whose values only start the model off; they are left out of
	 * the accuracy indicators.
	 */
	protected abstract int getWarmUpPeriods();

	/**
	 * Fills fitted[i] with the model's value for period i from the periods before it, and keeps
	 * what forecastAhead needs.
	 */
	protected abstract void fitSeries(double[] observed, double[] fitted);

	/**
	 * The forecast for the given number of periods (1 or more) after the last observed period.
	 */
	protected abstract double forecastAhead(int steps);

	public void init(DataSet dataSet) {
		usedTimeVariable = timeVariable != null ? timeVariable : dataSet.getTimeVariable();
		if (usedTimeVariable == null) {
			String[] names = dataSet.getIndependentVariables();
			if (names.length == 1)
				usedTimeVariable = names[0];
		}

		List<double[]> points = new ArrayList<double[]>();
		int position = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			double time = usedTimeVariable == null ? position : dataPoint.getIndependentValue(usedTimeVariable);
			points.add(new double[] { time, dataPoint.getDependentValue() });
			position++;
		}
		if (points.isEmpty())
			throw new IllegalArgumentException(getClass().getName() + " needs at least one observation");
		Collections.sort(points, new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				return Double.compare(a[0], b[0]);
			}
		});

		firstTime = points.get(0)[0];
		timeInterval = 0;
		for (int i = 1; i < points.size(); i++) {
			double gap = points.get(i)[0] - points.get(i - 1)[0];
			if (gap > 0 && (timeInterval == 0 || gap < timeInterval))
				timeInterval = gap;
		}
		if (timeInterval == 0)
			timeInterval = 1;

		int n = periodOf(points.get(points.size() - 1)[0]) + 1;
		observed = new double[n];
		int[] counts = new int[n];
		for (double[] point : points) {
			int period = periodOf(point[0]);
			if (Double.isNaN(point[1]))
				continue;
			observed[period] += point[1];
			counts[period]++;
		}
		for (int i = 0; i < n; i++)
			observed[i] = counts[i] == 0 ? Double.NaN : observed[i] / counts[i];
		interpolateGaps(observed);

		if (n < getRequiredObservations())
			throw new IllegalArgumentException(getClass().getName() + " needs at least " + getRequiredObservations()
					+ " periods of data, but was given " + n);

		fitted = new double[n];
		fitSeries(observed, fitted);
		initialized = true;

		int warmUp = Math.min(getWarmUpPeriods(), n);
		double[] o = new double[n - warmUp];
		double[] f = new double[n - warmUp];
		System.arraycopy(observed, warmUp, o, 0, o.length);
		System.arraycopy(fitted, warmUp, f, 0, f.length);
		calculateAccuracyIndicators(o, f);
	}

	/**
	 * Replaces each run of NaN by the straight line between the values either side; a run at an
	 * end takes the nearest value.
	 */
	private static void interpolateGaps(double[] values) {
		int last = -1;
		for (int i = 0; i < values.length; i++) {
			if (Double.isNaN(values[i]))
				continue;
			if (last == -1) {
				for (int j = 0; j < i; j++)
					values[j] = values[i];
			} else if (i - last > 1) {
				for (int j = last + 1; j < i; j++)
					values[j] = values[last] + (values[i] - values[last]) * (j - last) / (i - last);
			}
			last = i;
		}
		if (last == -1) {
			for (int j = 0; j < values.length; j++)
				values[j] = 0;
		} else {
			for (int j = last + 1; j < values.length; j++)
				values[j] = values[last];
		}
	}

	private int periodOf(double time) {
		return (int) Math.round((time - firstTime) / timeInterval);
	}

	/**
	 * The value of one period: the fitted value inside the series, a forecast after it.
	 */
	protected double forecastPeriod(int period) {
		checkInitialized();
		if (period < 0)
			throw new IllegalArgumentException("Cannot forecast a period before the first observation");
		if (period < fitted.length)
			return fitted[period];
		return forecastAhead(period - fitted.length + 1);
	}

	public double forecast(DataPoint dataPoint) {
		checkInitialized();
		if (usedTimeVariable == null)
			throw new IllegalArgumentException("The model has no time variable to place a single point by");
		return forecastPeriod(periodOf(dataPoint.getIndependentValue(usedTimeVariable)));
	}

	/**
	 * Sets each point's value from its time; with no time variable, from its position in the set.
	 */
	public DataSet forecast(DataSet dataSet) {
		checkInitialized();
		if (usedTimeVariable != null)
			return super.forecast(dataSet);
		int position = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			i.next().setDependentValue(forecastPeriod(position++));
		}
		return dataSet;
	}

	/**
	 * The time variable the model was fitted on, or null when it used the order of the points.
	 */
	public String getTimeVariable() {
		return usedTimeVariable != null ? usedTimeVariable : timeVariable;
	}
}
