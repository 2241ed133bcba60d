// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

/**
 * Moving average: the value of a period is the mean of the (up to) given number of periods
 * before it; every period after the series gets the mean of its last periods.
 */
public class MovingAverageModel extends AbstractTimeBasedModel {
	private int period;
	private double lastAverage;

	public MovingAverageModel(int period) {
		if (period < 1)
			throw new IllegalArgumentException("A moving average needs a period of at least 1");
		this.period = period;
	}

	protected int getRequiredObservations() {
		return 1;
	}

	protected int getWarmUpPeriods() {
		return 1;
	}

	protected void fitSeries(double[] observed, double[] fitted) {
		fitted[0] = observed[0];
		for (int i = 1; i < observed.length; i++)
			fitted[i] = average(observed, Math.max(0, i - period), i);
		lastAverage = average(observed, Math.max(0, observed.length - period), observed.length);
	}

	private static double average(double[] values, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += values[i];
		return sum / (to - from);
	}

	protected double forecastAhead(int steps) {
		return lastAverage;
	}

	protected int getNumberOfPredictors() {
		return period;
	}

	public int getNumberOfPeriods() {
		return period;
	}
}
